/*
 * Immutable description of one downloadable file: its id, group, file name, expected byte count,
 * SHA-256 string, list of part names with a part size, and an optional unzip directory. Equality
 * and hashing cover every field, so two specs match only when all eight agree.
 */
package app.audio;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class DownloadSpec {
   public final String id;
   public final String group;
   public final String file;
   public final long bytes;
   public final String sha256;
   /**
    * The list reference is stored as given. Equality and hashing go through List.equals and
    * List.hashCode, so element order counts: ["a","b"] and ["b","a"] give different specs.
    */
   public final List<String> parts;
   public final long partBytes;
   /**
    * May be null. hashCode maps null to 0, and equals compares it null-safely.
    */
   public final String unzipDir;

   public DownloadSpec(String id, String group, String file, long bytes, String sha256, List<String> parts, long partBytes, String unzipDir) {
      this.id = id;
      this.group = group;
      this.file = file;
      this.bytes = bytes;
      this.sha256 = sha256;
      this.parts = parts;
      this.partBytes = partBytes;
      this.unzipDir = unzipDir;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      if (!(other instanceof DownloadSpec)) {
         return false;
      }
      DownloadSpec spec = (DownloadSpec)other;
      return Intrinsics.areEqual(this.id, spec.id) && Intrinsics.areEqual(this.group, spec.group) && Intrinsics.areEqual(this.file, spec.file) && this.bytes == spec.bytes && Intrinsics.areEqual(this.sha256, spec.sha256) && Intrinsics.areEqual(this.parts, spec.parts) && this.partBytes == spec.partBytes && Intrinsics.areEqual(this.unzipDir, spec.unzipDir);
   }

   @Override
   public final int hashCode() {
      // The first seven fields are hashed by direct calls, so they must be non-null for hashCode
      // to work. Only unzipDir gets a null check.
      int idHash = this.id.hashCode();
      int groupHash = this.group.hashCode();
      int fileHash = this.file.hashCode();
      int bytesHash = Long.hashCode(this.bytes);
      int shaHash = this.sha256.hashCode();
      int partsHash = this.parts.hashCode();
      int partBytesHash = Long.hashCode(this.partBytes);
      String unzip = this.unzipDir;
      int unzipHash;
      if (unzip == null) {
         unzipHash = 0;
      } else {
         unzipHash = unzip.hashCode();
      }

      // Folds the eight field hashes in declaration order, multiplying by 31 at each step, the
      // same pattern as List.hashCode.
      return ((((((idHash * 31 + groupHash) * 31 + fileHash) * 31 + bytesHash) * 31 + shaHash) * 31 + partsHash) * 31 + partBytesHash) * 31 + unzipHash;
   }

   @Override
   public final String toString() {
      return "Spec(id=" + this.id + ", group=" + this.group + ", file=" + this.file + ", bytes=" + this.bytes + ", sha256=" + this.sha256 + ", parts=" + this.parts + ", partBytes=" + this.partBytes + ", unzip=" + this.unzipDir + ")";
   }
}
