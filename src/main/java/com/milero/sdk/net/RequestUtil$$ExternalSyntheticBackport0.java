/*
 * Declares an empty final class in this package with no fields, constructors or methods.
 */
package com.milero.sdk.net;

public final /* synthetic */ class RequestUtil$$ExternalSyntheticBackport0 {
}
