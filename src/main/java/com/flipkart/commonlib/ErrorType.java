/*
 * Error categories; ErrorReporter sends only Unknown errors that have a throwable to Crittercism.
 */
package com.flipkart.commonlib;

public enum ErrorType {
    Download,
    Library,
    Reader,
    Login,
    M3agic,
    RequestHandler,
    AppSetting,
    Album,
    Cache,
    Dialog, Unknown;
}
