package com.obbedex.services.external.hex;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The logged-in user and its game account, as the server last answered them. */
public final class UserManager {

    /** The game account the user plays with. */
    public static class Account {
        private final String gameUid;

        public Account(String gameUid) {
            this.gameUid = gameUid;
        }

        public String getGameUid() {
            return gameUid;
        }
    }

    private static final UserManager INSTANCE = new UserManager();

    private final Map<Integer, UserInfo2> users = new ConcurrentHashMap<>();
    private volatile int currentUid;
    private volatile Account currentAccount;

    public static UserManager getInstance() {
        return INSTANCE;
    }

    /** Makes the user current after a login; a null user logs out. */
    public void setCurrentUser(UserInfo2 user, Account account) {
        if (user != null) {
            users.put(user.getUid(), user);
        }
        currentUid = user == null ? 0 : user.getUid();
        currentAccount = account;
    }

    /** 0 when nobody is logged in. */
    public int getCurrentUid() {
        return currentUid;
    }

    public UserInfo2 getUserInfo(int uid) {
        return users.get(uid);
    }

    public Account getCurrentAccount() {
        return currentAccount;
    }
}
