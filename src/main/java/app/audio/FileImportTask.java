/*
 * Turns picked files into the answer to one bridge request, in one of two modes. Mode 0 merges all
 * files that extract into a single book. The files are sorted, each is extracted by
 * DocumentExtractor, and their chapters become one page list in which consecutive scanned
 * documents are joined into one text. Any other mode extracts each file on its own, in the picked
 * order, and replies with one result per file carrying its name, path and an ok flag. Both modes
 * answer through activity.respond with the request id.
 */
package app.audio;

import kotlin.text.StringsKt;
import kotlin.io.FilesKt;
import kotlin.collections.CollectionsKt;
import com.ixrivio.khbros.audiobook.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.jvm.internal.Ref.ObjectRef;
import app.audio2.JsonExtensionsKt;

public final class FileImportTask implements Runnable {
   public final int mode;
   public final MainActivity activity;
   public final int requestId;
   public final List files;

   /**
    * Each element of files is a Pair whose first element is the File; the second element is not
    * read here.
    */
   public FileImportTask(MainActivity activity, int requestId, ArrayList files, int mode) {
      this.mode = mode;
      this.activity = activity;
      this.requestId = requestId;
      this.files = files;
   }

   @Override
   public final void run() {
    try {
      List files;
      MainActivity activity;
      files = this.files;
      activity = this.activity;
      switch (this.mode) {
         case 0: {
            ArrayList<File> allFiles = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(files, 10));
            for (Pair pair : (Iterable<Pair>) files) {
               allFiles.add((File) pair.getFirst());
            }
            // Pages follow FileSortComparator order, not the order the files were picked in.
            List fileList = CollectionsKt.sortedWith(allFiles, new FileSortComparator(0));
            JSONArray pagesArray = new JSONArray();
            JSONArray pathsArray = new JSONArray();
            // Text of consecutive scanned documents, joined until the next regular document.
            ObjectRef pendingText = new ObjectRef();
            pendingText.element = "";
            String title = "";
            String author = "";
            Iterator sortedFiles = fileList.iterator();

            while(sortedFiles.hasNext()) {
               File file = (File)sortedFiles.next();
               JSONObject doc;
               // A file that fails to extract is skipped entirely and adds no path, title, author
               // or pages.
               try {
                  doc = DocumentExtractor.extractFile(file);
               } catch (Exception e) {
                  continue;
               }

               pathsArray.put(file.getPath());
               // The title comes from the first extracted file that yields one, and scanned
               // documents never supply it. A scan followed by a document titled X gives X, and
               // once set the title is not replaced.
               if (title.length() == 0) {
                  title = JsonExtensionsKt.getBooleanOr(doc, "scan", false) ? "" : JsonExtensionsKt.getStringOrEmpty(doc, "title");
               }

               if (author.length() == 0) {
                  author = JsonExtensionsKt.getStringOrEmpty(doc, "author");
               }

               List chapters = JsonExtensionsKt.getObjectList(doc, "chapters");
               boolean scan = JsonExtensionsKt.getBooleanOr(doc, "scan", false);
               String separator = "\n\n";

               // A scanned document contributes only its first chapter's text, with no separator
               // before the first one, so texts A then B accumulate as "A\n\nB".
               if (scan) {
                  Object pending = pendingText.element;
                  if (((CharSequence) pending).length() == 0) {
                     separator = "";
                  }
                  JSONObject firstChapter = (JSONObject) CollectionsKt.firstOrNull(chapters);
                  String text = firstChapter != null ? JsonExtensionsKt.getStringOrEmpty(firstChapter, "text") : "";
                  pendingText.element = pending + separator + text;
               } else {
                  // The pending scan text is handed to flushPendingText before this document's
                  // chapters are added, which keeps the pages in file order.
                  MainActivity.flushPendingText(pendingText, pagesArray);
                  String markdownTitle;
                  // A single untitled chapter that does not already start with "# " gets a heading
                  // built from the file name. For notes.txt with text T, the page becomes "#
                  // notes\n\nT" with an empty title; otherwise every chapter is copied as it is.
                  if (chapters.size() == 1 && JsonExtensionsKt.getStringOrEmpty((JSONObject) chapters.get(0), "title").length() == 0 && !StringsKt.startsWith(JsonExtensionsKt.getStringOrEmpty((JSONObject) chapters.get(0), "text"), "# ", false)) {
                     markdownTitle = "";
                     pagesArray.put(JsonExtensionsKt.jsonObjectOf(new Pair<>("title", markdownTitle), new Pair<>("text", "# " + FilesKt.getNameWithoutExtension(file) + "\n\n" + JsonExtensionsKt.getStringOrEmpty((JSONObject) chapters.get(0), "text"))));
                  } else {
                     Iterator chapterIt = chapters.iterator();
                     while(chapterIt.hasNext()) {
                        pagesArray.put((JSONObject)chapterIt.next());
                     }
                  }
               }
            }
            // This flush handles a run of scans at the end of the list.
            MainActivity.flushPendingText(pendingText, pagesArray);
            // No pages means ok false. The reported file name is that of the first sorted file,
            // even if that file failed to extract.
            JSONObject response = pagesArray.length() == 0 ? JsonExtensionsKt.jsonObjectOf(new Pair<>("ok", false)) : JsonExtensionsKt.jsonObjectOf(new Pair<>("ok", true), new Pair<>("title", title), new Pair<>("author", author), new Pair<>("chapters", pagesArray), new Pair<>("paths", pathsArray), new Pair<>("file", ((File)fileList.get(0)).getName()));
            activity.respond(this.requestId, response);
            return;
         }
         default: {
            ArrayList<JSONObject> docs = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(files, 10));
            Iterator fileIt = files.iterator();

            while(fileIt.hasNext()) {
               Pair picked = (Pair)fileIt.next();
               File file = (File)picked.getFirst();
               JSONObject doc;
               try {
                  // A failed file still gets an entry with ok false, so docs has one entry per
                  // picked file. put returns the same object, so file and path are added to the
                  // result.
                  doc = DocumentExtractor.extractFile(file).put("ok", true);
               } catch (Exception e) {
                  doc = JsonExtensionsKt.jsonObjectOf(new Pair<>("ok", false));
               }
               docs.add(doc.put("file", file.getName()).put("path", file.getPath()));
            }
            JSONObject reply = JsonExtensionsKt.jsonObjectOf(new Pair<>("docs", JsonExtensionsKt.toJsonArray(docs)));
            activity.respond(this.requestId, reply);
            return;
         }
      }
    } catch (Throwable thrown) {
      // Failures propagate as the original throwable without a checked declaration.
      throw sneakyThrow(thrown);
    }
   }

   // Rethrows checked exceptions without declaring them.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
