/*
 * Generic completion callback carrying either one result value or one error value.
 */
package com.talrino.android.zalsalin;

public interface ResultCallback<Result, ExecutionError> {
	public void onResult(Result result);
	public void onError(ExecutionError error);
}
