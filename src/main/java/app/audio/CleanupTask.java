/*
 * A Runnable with two behaviours picked by the mode given to the constructor. Mode 0 deletes
 * leftover files from app storage, and any other mode starts the download service with the
 * argument "work". Mode 0 reads its context from VoiceStorage.ctx, which must already be set, or
 * the run fails through Preconditions.throwUninitialized. It removes files named listen-*.wav from
 * the support folder under the files directory and spool-*.f32 files from the cache directory.
 */
package app.audio;

import android.content.Context;

import com.ixrivio.khbros.audiobook.DownloadService;
import com.ixrivio.khbros.audiobook.MainActivity;

import java.io.File;
import java.util.ArrayList;

import app.core.VoiceStorage;
import runtime.Preconditions;
import strings.StringUtils;

public final class CleanupTask implements Runnable {
	/**
	 * 0 selects cleanup, and every other value selects starting the download service.
	 */
	public final int mode;

	public CleanupTask(final int n) {
		this.mode = n;
	}

	@Override
	public final void run() {
		switch (mode) {
			case 0: {
				String tag = MainActivity.TAG;
				Context context = VoiceStorage.ctx;
				if (context == null) {
					Preconditions.throwUninitialized("ctx");
					throw null;
				}
				File filesDir = context.getFilesDir();
				File supportDir = new File(filesDir, "support");
				// The folder is created first, so listing it on a fresh install finds an existing
				// folder; listFiles can still return null, for example on an I/O error, which the
				// check below handles.
				supportDir.mkdirs();
				// Leftover recordings in the support folder
				File[] files = supportDir.listFiles();
				if (files != null) {
					// Matches are collected during the scan and deleted afterwards. The result of
					// delete is not checked, so a file that cannot be removed stays for a later
					// run.
					ArrayList<File> matches = new ArrayList<>();
					for (File file : files) {
						String name = file.getName();
						Preconditions.checkNotNullValue("getName(...)", name);
						if (StringUtils.startsWith(name, "listen-")) {
							String name1 = file.getName();
							Preconditions.checkNotNullValue("getName(...)", name1);
							if (StringUtils.endsWith(name1, ".wav", false)) {
								matches.add(file);
							}
						}
					}
					for (File file : matches) {
						file.delete();
					}
				}
				Context cacheContext = VoiceStorage.ctx;
				if (cacheContext == null) {
					Preconditions.throwUninitialized("ctx");
					throw null;
				}
				// Leftover spool files in the cache folder
				File[] cacheFiles = cacheContext.getCacheDir().listFiles();
				if (cacheFiles != null) {
					ArrayList<File> matches = new ArrayList<>();
					for (File file : cacheFiles) {
						String name = file.getName();
						Preconditions.checkNotNullValue("getName(...)", name);
						if (StringUtils.startsWith(name, "spool-")) {
							String name1 = file.getName();
							Preconditions.checkNotNullValue("getName(...)", name1);
							if (StringUtils.endsWith(name1, ".f32", false)) {
								matches.add(file);
							}
						}
					}
					for (File file : matches) {
						file.delete();
					}
				}
				return;
			}
			default: {
				String tag = MainActivity.TAG;
				DownloadService.Companion.start("work");
				return;
			}
		}
	}
}
