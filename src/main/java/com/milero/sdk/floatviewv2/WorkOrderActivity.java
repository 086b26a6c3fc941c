/*
 * Runs the work-order form. The user picks a category by radio button and may fill title and
 * content from a template spinner for that category. A photo can be attached from the gallery
 * before submitting. Users without a stored phone must first get a verification code, and the
 * verified and phoneFilled flags gate checkInput. On submit, a selected photo is uploaded first
 * and the upload response is passed to submitWorkOrder as the image url. submitWorkOrder reads the
 * form fields, sends the order and finishes the activity.
 */
package com.milero.sdk.floatviewv2;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.milero.sdk.config.HttpConstants;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.dialog.LoadingDialog;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.manager.VerifyCode;
import com.milero.sdk.net.HttpListener;
import com.milero.sdk.net.RequestHelper;
import com.milero.sdk.net.RequestUtil;
import com.milero.sdk.util.LogUtil;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.util.SharePrefUtil;
import com.milero.sdk.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WorkOrderActivity extends Activity {
	
	public ImageView photoView;
	/**
	 * Set only after a picked photo has been decoded and shown. The ok handler uploads an image
	 * only when this is true; otherwise photoView still holds its layout default.
	 */
	public boolean imageSelected = false;
	public LoadingDialog waitDialog;
	
	public VerifyCode verifyCode;
	public Button verifyButton;
	public EditText phoneEdit;
	public EditText verifyCodeEdit;
	/**
	 * Set true by the verification success callback and cleared each time a new code is requested.
	 * checkInput reads it only when phoneFilled is false.
	 */
	public boolean verified = false;
	/**
	 * True when the account already has a phone number; the phone row is then hidden and
	 * verification is skipped.
	 */
	public boolean phoneFilled = false;
	
	
	/**
	 * These arrays start empty and are filled in onCreate from string-array resources, one per
	 * category type that loadTemplates knows.
	 */
	public String[] generalItems = new String[]{};
	public String[] featureItems = new String[]{};
	public String[] payItems = new String[]{};
	public String[] bugItems = new String[]{};
	public ArrayAdapter<String> templateAdapter;
	/**
	 * This single list backs templateAdapter. loadTemplates refills it in place because the
	 * ArrayAdapter holds this same list object.
	 */
	public List<String> templateItems = new ArrayList<String>(); 
	
	/**
	 * Setting the adapter triggers a selection callback for the first item. While true, that
	 * callback is skipped so it does not refill the fields that clearInputs just emptied.
	 */
	public boolean ignoreNextSelection = true;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  
        setContentView(getResources().getIdentifier("ppa_workorder_activity", "layout", getPackageName()));
        generalItems = getResources().getStringArray(ResourceUtil.getArrayId(WorkOrderActivity.this, "ppa_workorder_select1"));
        featureItems = getResources().getStringArray(ResourceUtil.getArrayId(WorkOrderActivity.this, "ppa_workorder_select2"));
        payItems = getResources().getStringArray(ResourceUtil.getArrayId(WorkOrderActivity.this, "ppa_workorder_select_pay"));
        bugItems = getResources().getStringArray(ResourceUtil.getArrayId(WorkOrderActivity.this, "ppa_workorder_select_bug"));

        Button cancel = findViewById(ResourceUtil.getId(this, "cancel"));
        Button ok = findViewById(ResourceUtil.getId(this, "ok"));
        
        
        phoneEdit = findViewById(ResourceUtil.getId(this, "user_phone"));
        View phoneView = findViewById(ResourceUtil.getId(this, "phone_view"));
        verifyCodeEdit = findViewById(ResourceUtil.getId(this, "verifycode_edt"));
        // A stored phone prefills the field and hides the phone row. phoneFilled then lets
        // checkInput skip the code check.
        if (!TextUtils.isEmpty(AccountManager.get().getUser().getUser_phone())) {
        	phoneEdit.setText(AccountManager.get().getUser().getUser_phone());
        	phoneView.setVisibility(View.GONE);
        	phoneFilled = true;
        	
        }
        cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!checkInput(WorkOrderActivity.this)) {
					return;
				}
				BitmapDrawable bitmapDrawable = (BitmapDrawable) photoView.getDrawable();
				Bitmap bitmap = bitmapDrawable.getBitmap();
				// With a photo, a wait dialog is shown and the bitmap uploaded; the order is
				// submitted only when the upload reports code 0. Any other code, or a failure,
				// shows the response as a toast and leaves the form open.
				if (imageSelected) {
					waitDialog = new LoadingDialog(WorkOrderActivity.this, ResourceUtil.getStyleId(WorkOrderActivity.this, "ppa_waite_dialog"));
					waitDialog.show();
					RequestHelper.uploadImage(WorkOrderActivity.this, HttpConstants.UPLOAD_IMAGE(), bitmap, 1, new HttpListener() {
						@Override
						public void onSucceed(int what, final String url, String response) {
							// The dismiss is posted to the UI thread; the callback goes on without
							// waiting for it.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									waitDialog.dismiss();
								}
							});
							if (what != 0) {
								SdkCore.get().showToast(response);
								return;
							}
							// The response, not the url parameter, is what gets passed as the
							// image url.
							submitWorkOrder(WorkOrderActivity.this, response);
						}
						
						@Override
						public void onFailed(int what, String response) {
							SdkCore.get().showToast(response);
							waitDialog.dismiss();
						}
					});
				} else {
					// Without a photo the order is sent with an empty image url.
					submitWorkOrder(WorkOrderActivity.this, "");
				}
			}
		});
        
        RadioGroup rg = findViewById(ResourceUtil.getId(this, "rg"));
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				loadTemplates(WorkOrderActivity.this, mapRadioToType(WorkOrderActivity.this, checkedId));
			}
		});
        // The general templates load at start, matching type 0, which mapRadioToType also returns
        // when no button is checked.
        loadTemplates(this, 0);
        photoView = findViewById(ResourceUtil.getId(this, "add_image"));
        
        photoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				// Request code 2 is the one onActivityResult matches to handle the picked image.
				startActivityForResult(intent, 2);
			}
		});
        verifyButton = findViewById(ResourceUtil.getId(this, "verifycode"));
        verifyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asking for a new code clears any earlier verification, so the user must complete
				// the new one before submitting.
				verified = false;
				requestVerifyCode();
			}
		});
        // VerifyCode gets the button and a background drawable name, which it uses for the request
        // flow on that button.
        verifyCode = new VerifyCode(this, verifyButton, "ppa_verifycode_btn_bg_2");
    }
	
	// 0: general, 1: feature, 2: pay, 15: bug
	public final int mapRadioToType(Context context, int checkedId) {
		int ret = 0;
		// getCheckedRadioButtonId gives -1 when nothing is checked, so that case returns 0. An id
		// matching none of r1 to r4 also yields 0.
		if (checkedId > 0) {
			RadioButton rb = findViewById(checkedId);
			if (rb.getId() == ResourceUtil.getId(context, "r1")) {
				ret = 0;
			} else if (rb.getId() == ResourceUtil.getId(context, "r2")) {
				ret = 1;
			} else if (rb.getId() == ResourceUtil.getId(context, "r3")) {
				ret = 2;
			} else if (rb.getId() == ResourceUtil.getId(context, "r4")) {
				ret = 15;
			}
		}
		return ret;
	}
	/**
	 * Category and fields are read from the views at send time, so edits made during an upload are
	 * included. The activity finishes as soon as addWorkOrder returns.
	 */
	public void submitWorkOrder(Context context, String url) {
		RadioGroup rg = findViewById(ResourceUtil.getId(context, "rg"));
        int checkedId = rg.getCheckedRadioButtonId();
        int type = mapRadioToType(context, checkedId);
        EditText titleEdit = findViewById(ResourceUtil.getId(context, "wo_title"));
        EditText contentEdit = findViewById(ResourceUtil.getId(context, "wo_content"));
        EditText userPhone = findViewById(ResourceUtil.getId(context, "user_phone"));
        EditText codeEdit = findViewById(ResourceUtil.getId(context, "verifycode_edt"));
        RequestUtil.addWorkOrder(WorkOrderActivity.this,titleEdit.getText().toString(),type,contentEdit.getText().toString(),userPhone.getText().toString(),url,codeEdit.getText().toString());
        finish();
	}
	/**
	 * The picked image is decoded in full and passed to Utils.scaleBitmap with 2.2f before it is
	 * shown. Only an IOException is caught, and in that case imageSelected stays unchanged.
	 */
	public void setPhotoFromUri(Uri uri) {
		Bitmap bitmap;
		ContentResolver resolver = getContentResolver();
		try {
			InputStream in = resolver.openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
			Bitmap bm = Utils.scaleBitmap(bitmap, 2.2f);
			photoView.setImageBitmap(bm);
			imageSelected = true;
		} catch (IOException e) {
			e.printStackTrace();
		}


	}

	public final void showToast(String content) {
		Toast.makeText(WorkOrderActivity.this, content, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Checks run in a fixed order and only the first failure is toasted: verification, empty
	 * title, empty content, empty phone, title under 3 characters, content under 5. For example,
	 * title "ab" with valid content reports the short-title message. When all pass, a user without
	 * a stored phone must also pass Utils.checkVerifyCode on the entered code. That failure
	 * returns false without a toast from this method.
	 */
	public final boolean checkInput(Context context) {
		EditText titleEdit = findViewById(ResourceUtil.getId(context, "wo_title"));
		EditText contentEdit = findViewById(ResourceUtil.getId(context, "wo_content"));
		EditText userPhone = findViewById(ResourceUtil.getId(context, "user_phone"));
		String content = "";
		if (!phoneFilled && !verified) {
			content = ResourceUtil.getString(context, "ppa_workorder_toast_warn_verify_code");
		} else if (TextUtils.isEmpty(titleEdit.getText().toString())) {
			content = ResourceUtil.getString(context, "ppa_workorder_toast_warn_input_title");
		} else if (TextUtils.isEmpty(contentEdit.getText().toString())) {
			content = ResourceUtil.getString(context, "ppa_workorder_toast_warn_input_content");
		} else if (TextUtils.isEmpty(userPhone.getText().toString())) {
			content = ResourceUtil.getString(context, "ppa_workorder_toast_warn_input_phone");
		} else if (titleEdit.getText().toString().length() < 3) {
			content = ResourceUtil.getString(context, "ppa_workorder_toast_warn_title_short");
		} else if (!phoneFilled && TextUtils.isEmpty(userPhone.getText().toString())) {
			content = ResourceUtil.getString(context, "ppa_workorder_toast_warn_no_phone");
		} else if (contentEdit.getText().toString().length() < 5) {
			content = ResourceUtil.getString(context, "ppa_workorder_toast_warn_content_short");
		} else {
			if (phoneFilled || Utils.checkVerifyCode(context, verifyCodeEdit.getText().toString())) {
				return true;
			} else {
				return false;
			}
		}
		showToast(content);
		return false;
	}
	
	/**
	 * Only title and content are cleared; phone and code fields keep their values.
	 */
	public final void clearInputs(Context context) {
		EditText titleEdit = findViewById(ResourceUtil.getId(context, "wo_title"));
		EditText contentEdit = findViewById(ResourceUtil.getId(context, "wo_content"));
		titleEdit.setText("");
		contentEdit.setText("");
	}
	
	
	/**
	 * An unknown type leaves templateItems empty, so the spinner shows no entries.
	 */
	public void loadTemplates(Context context, int type) {
		templateItems.clear();
        
        switch (type) {
		case 0:
			templateItems.addAll(Arrays.asList(generalItems));
			break;
			
		case 1:
			templateItems.addAll(Arrays.asList(featureItems));
			break;
			
		case 2:
			templateItems.addAll(Arrays.asList(payItems));
			break;
			
		case 15:
			templateItems.addAll(Arrays.asList(bugItems));
			break;
		}
        
		// The adapter is built once over templateItems; later calls reuse it and rely on
		// notifyDataSetChanged below.
		if (templateAdapter == null) {
			templateAdapter = new ArrayAdapter<String>(context, ResourceUtil.getLayoutId(context, "ppa_wo_template_item"), templateItems);
        }
        Spinner spinner = findViewById(ResourceUtil.getId(context, "template"));
        spinner.setAdapter(templateAdapter);
        // Each call sets a new listener, replacing the previous one.
        spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (ignoreNextSelection) {
					ignoreNextSelection = false;
					return;
				}

                EditText titleEdit = findViewById(ResourceUtil.getId(context, "wo_title"));
                EditText contentEdit = findViewById(ResourceUtil.getId(context, "wo_content"));
                // The chosen template text goes into both title and content.
                titleEdit.setText(templateItems.get(position));
                contentEdit.setText(templateItems.get(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
        
        // Clearing the fields and re-arming the skip flag keeps the selection callback after a
        // reload from refilling them.
        clearInputs(context);
        ignoreNextSelection = true;
        templateAdapter.notifyDataSetChanged();
	}
	
	public final void requestVerifyCode() {
		// The request is blocked with a toast when Utils.isAllowRegister rejects the device.
		if (!Utils.isAllowRegister(this)) {
			SdkCore.get().showToast(ResourceUtil.getString(this, "ppa_workorder_toast_warn_emulator"));
			return;
		}
		final String phone = phoneEdit.getText().toString();
		
		// The phone text is passed as both of the first two arguments, with "workorder" as the
		// request kind.
		verifyCode.getVerifyCode(phone, phone, "workorder", new VerifyCode.VerifyCodeListener() {
			@Override
			public void onSuccess() {
				// On success the phone is saved to preferences and verified opens the checkInput
				// gate.
				SharePrefUtil.putPhone(phone);
				verified = true;
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only gallery results under request code 2 that carry data are handled; a pick that
		// returns no data is ignored.
		if (requestCode == 2 && data != null)
        {
            Uri u = data.getData();
            LogUtil.e("onActivityResult" + u.toString());
    		setPhotoFromUri(u);
        }
	}
}
