/*
 * Turns a DocumentSource into a Presentation in two stages on one worker thread. The download
 * stage copies the source stream into a local file. The conversion stage copies that file into a
 * new presentation directory and reads the page count and first-page size with PdfRenderer to
 * build one SlideSet per page. Results go to the LoadCallback. Exceptions that are not
 * PresentationExceptions are wrapped with code 140, and cancel stops only the most recent
 * download.
 */
package com.talmedex.lekcher.api.nearby;

import android.content.Context;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.talmedex.lekcher.app.ui.DocumentSource;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * A Loader for PDF presentations
 */
public class PdfPresentationLoader {

	private static final String TAG = "PdfPresentationLoader";
	/**
	 * A single thread, so the stages of every load run one at a time in the order they were
	 * submitted.
	 */
	private final ThreadPoolExecutor executor;
	/**
	 * Replaced by each load call, so cancel reaches only the latest download.
	 */
	private DownloadPdfCallable currentTask;

	public PdfPresentationLoader() {
		executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1, new JobThreadFactory());
	}

	/**
	 * Cancels the current task (if any)
	 */
	public void cancel() {
		if (currentTask != null) currentTask.cancel();
	}

	private Task<Presentation> convertAfterDownload(DocumentSource s, Task<File> task) {
		// getResult throws if the download failed, so the failure reaches onError as code 140; a
		// failed conversion keeps its own code.
		s.file = task.getResult();
		return Tasks.call(executor, new ConvertPdfCallable(s));
	}

	public void load(Context ctx, DocumentSource source, final LoadCallback callback) {
		currentTask = new DownloadPdfCallable(ctx, source);
		Task<File> downloadTask = Tasks.call(executor, currentTask);
		downloadTask.addOnSuccessListener(f -> Log.d(TAG, "contentsCallable terminated"));
		// The conversion is chained on the same executor. Tasks.call only queues it, so the thread
		// is not blocked waiting on itself.
		downloadTask
				.continueWithTask(executor, task -> convertAfterDownload(source, task))
				.addOnSuccessListener(callback::onLoaded)
				.addOnFailureListener(e -> callback.onError(e instanceof PresentationException
						? (PresentationException) e : new PresentationException(140, e)));
	}

	public interface LoadCallback {
		void onError(PresentationException e);

		void onLoaded(Presentation s);
	}

	/**
	 * Any failure in copying or building deletes the new presentation directory and is rethrown as
	 * code 119.
	 */
	private static class ConvertPdfCallable implements Callable<Presentation> {
		private PresentationManager manager;
		private DocumentSource source;

		private ConvertPdfCallable(DocumentSource source) {
			this.source = source;
			manager = PresentationManager.getInstance();
		}

		private Presentation buildPresentation(ResourceUrn resource, ResourceMetadata metadata, long presentationId, long createdAt) throws Exception {
			// Below API 21 there is no PdfRenderer, so the presentation gets no slide sets and the
			// screen size as its dimensions.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				return buildPdfPresentation(resource, metadata, presentationId, metadata.name, createdAt);
			} else {
				metadata.dimensions = Size.fromDisplay(PresentationManager.getInstance().getContext());
				return new Presentation(PresenceMode.self, presentationId, metadata.name, resource, new SlideSet[]{},
						-1, 0, createdAt, metadata);
			}
		}

		private long newId() {
			long now = System.currentTimeMillis();
			// Shifts the millisecond clock left 20 bits and ORs in masked nanoTime bits, so two
			// ids made in the same millisecond can still differ in their low bits.
			return now << 20 | (0x800000000007ffffL & System.nanoTime());
		}

		@RequiresApi(21)
		private Presentation buildPdfPresentation(ResourceUrn resource, ResourceMetadata metadata, long presentationId,
				String title, long createdAt) throws Exception {
			ParcelFileDescriptor pdfFile = ParcelFileDescriptor.open(resource.getFile(),
					ParcelFileDescriptor.MODE_READ_ONLY);
			PdfRenderer renderer = new PdfRenderer(pdfFile);
			// An empty PDF becomes a code 119 failure in convert.
			if (renderer.getPageCount() == 0)
				throw new Exception("Presentation contains no slides");
			int n = renderer.getPageCount();
			SlideSet[] items = new SlideSet[n];
			// The first page's size is used as the dimensions of the whole presentation.
			PdfRenderer.Page page = renderer.openPage(0);
			metadata.dimensions = new Size(page.getWidth(), page.getHeight());
			// Each SlideSet takes the presentation, so the presentation is constructed before the
			// loop fills items.
			Presentation presentation = new Presentation(PresenceMode.self, presentationId, title, resource, items,
					-1, 0, createdAt, metadata);
			page.close();
			// Slide sets are numbered from 1, so a three-page PDF gives slide sets 1, 2 and 3.
			// Each page is closed before the next is opened.
			for (int i = 0; i < n; ++i) {
				page = renderer.openPage(i);
				items[i] = new SlideSet(presentation, i + 1, null);
				page.close();
			}
			renderer.close();
			return presentation;
		}

		@Override
		public Presentation call() throws PresentationException {
			return convert(source.file, source.metadata);
		}

		public Presentation convert(File sourceFile, ResourceMetadata metadata) throws PresentationException {
			File dir = null;
			long presentationId;
			try {
				long now = System.currentTimeMillis();
				presentationId = this.newId();
				PresentationMetadata pm = new PresentationMetadata(presentationId, PresenceMode.self);
				ResourceUrn resource = new ResourceUrn(presentationId, ResourceUrn.ResourceType.Doc, new File("dummy.pdf"));
				File pdfFile = null;
				// The urn's string form names the copied file, and setFile then points the urn at
				// that copy.
				String filename = resource.asString();
				// dir is assigned before copying so the catch block can delete it if a later step
				// fails.
				dir = manager.getPresentationDir(presentationId, PresenceMode.self, true);
				pdfFile = manager.copyResource(dir, filename, sourceFile);
				resource.setFile(pdfFile);
				Presentation presentation = buildPresentation(resource, metadata, presentationId, now);
				pm.update(presentation);
				return presentation;
			} catch (Exception e) {
				if (dir != null) manager.deleteDirectory(dir);
				throw new PresentationException(119, e);
			}
		}
	}

	/**
	 * Copies the source stream into an output file made by the source. cancel sets a flag and
	 * signals the source's CancellationSignal.
	 */
	private static class DownloadPdfCallable implements Callable<File> {
		private boolean cancelled;
		private DocumentSource source;
		private Context context;
		private CancellationSignal cancellationSignal;

		private DownloadPdfCallable(Context ctx, DocumentSource source) {
			this.source = source;
			this.context = ctx;
			cancellationSignal = new CancellationSignal();
		}

		private long copy(InputStream in, OutputStream out) throws IOException {
			long total = 0L;
			byte[] buf = new byte[4096];
			int n;
			// The flag is checked after each read, so a chunk read after cancel is not written.
			while ((n = in.read(buf)) != -1 && !cancelled) {
				out.write(buf, 0, n);
				Log.d(TAG, "Reading " + n + " interrupt: " + cancelled);
				total += n;
			}
			return total;
		}

		@Override
		@RequiresApi(19)
		public File call() throws Exception {
			InputStream in = source.openStream(cancellationSignal);
			File file = source.createOutputFile(context, "pdf");
			FileOutputStream out = new FileOutputStream(file);
			copy(in, out);
			common.core.io.util.StreamUtils.closeInput(in);
			common.core.io.util.StreamUtils.closeOutput(out);
			// A cancelled copy still closes both streams before failing. load then reports the
			// failure as code 140.
			if (cancelled) {
				throw new Exception("Interrupted");
			}
			return new File(file.getAbsolutePath());
		}

		public void cancel() {
			cancelled = true;
			cancellationSignal.cancel();
		}
	}

}
