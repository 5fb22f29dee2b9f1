/*
 * Delete-task callback holding a service and a file path; its completion handler ignores the
 * result.
 */
package com.NorveNia;

final class DeleteCompletionCallback
        implements FileDeleteTask.FileDeleteCallback
{

	final AudioCacheService service;
	final String path;

	DeleteCompletionCallback(AudioCacheService service, String path) {
		this.service = service;
		this.path = path;
	}

	@Override
	public final void onFileDeleted(boolean success) {
		;
	}
}
