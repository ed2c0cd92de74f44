package com.galdafen.android.hansoop;

/**
 * Outcome of one call to the server: success, the response text or the error message, an object
 * parsed from the text, and the follow-up flag that a task hands to its onPostExecute.
 */
public class ApiResponse {
    private boolean mSuccess;
    private String mResult;
    private String mErrorMessage;
    private Object mResultObject;
    private int mPostExecuteFlag;

    public boolean isSuccess() {
        return mSuccess;
    }

    public void setSuccess(boolean success) {
        mSuccess = success;
    }

    public String getResult() {
        return mResult;
    }

    public void setResult(String result) {
        mResult = result;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public Object getResultObject() {
        return mResultObject;
    }

    public void setResultObject(Object resultObject) {
        mResultObject = resultObject;
    }

    public int getPostExecuteFlag() {
        return mPostExecuteFlag;
    }

    public void setPostExecuteFlag(int postExecuteFlag) {
        mPostExecuteFlag = postExecuteFlag;
    }
}
