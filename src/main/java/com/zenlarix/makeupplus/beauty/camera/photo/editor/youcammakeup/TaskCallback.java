/*
 * Deprecated generic callback for a task that ends in success, error or cancellation, each
 * carrying its own payload type.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup;

@Deprecated
public interface TaskCallback<T_Result , T_Error, T_Cancel>
{
    @Deprecated
	void onSuccess(T_Result result);
    @Deprecated
	void onError(T_Error error);
    @Deprecated
	void onCancel(T_Cancel cancel);
}
