package app.spool;

import app.audio.SpoolReader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import backend.SendResult;
import eventstore.EventStore;
import eventstore.NextCallUpdate;
import eventstore.SqlEventStore;
import guard.GuardedBlock;
import transport.TransportTarget;
import upload.EventUploader;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

// The fields are shared by three roles: a float spool file, a component builder and an upload completion step.
public final class SpoolWriter implements GuardedBlock {
    public final Object file;
    public final Object channel;
    public final Object buffer;
    public Object factory;
    public int count;

    /**
     * Spool role: floats go to a uniquely named file through a 256 KiB direct buffer in native
     * byte order.
     */
    public SpoolWriter(File dir) throws FileNotFoundException {
        File f = new File(dir, "spool-" + UUID.randomUUID() + ".f32");
        this.file = f;
        this.channel = new FileOutputStream(f).getChannel();
        this.buffer = ByteBuffer.allocateDirect(256 * 1024).order(ByteOrder.nativeOrder());
    }

    /**
     * Write channel closes before the file is reopened for reading; the read channel is kept in
     * factory so release can close it.
     */
    public SpoolReader finishWriting() throws IOException {
        ((FileChannel) this.channel).close();
        RandomAccessFile raf = new RandomAccessFile((File) this.file, "r");
        FileChannel factory1 = raf.getChannel();
        this.factory = factory1;
        return new SpoolReader(this.count, factory1);
    }

    public void writeFloats(float[] data) throws IOException {
        int written = 0;

        // count is in floats and must fit an int, e.g. count 2,147,000,000 plus 1,000,000 more
        // throws before anything is written.
        if ((long) count + data.length > Integer.MAX_VALUE) {
            throw new IllegalStateException("too long");
        }

        ByteBuffer buffer = (ByteBuffer) this.buffer;
        FileChannel channel = (FileChannel) this.channel;
        while (written < data.length) {
            // At most 65536 floats per chunk (262144 bytes / 4).
            int floats = Math.min(data.length - written, buffer.capacity() / 4);

            buffer.clear();
            buffer.asFloatBuffer().put(data, written, floats);
            // The float view does not move the byte buffer's position, so the limit is set in
            // bytes.
            buffer.limit(floats * 4);

            // A channel write may be partial; loop until the chunk is drained.
            while(buffer.hasRemaining()) {
                channel.write(buffer);
            }

            written += floats;
        }

        count += data.length;
    }

    /**
     * Close errors are ignored so the file is always deleted.
     */
    public void release() {
        try {
            ((FileChannel) channel).close();
        } catch (Exception ignored) {
        }

        try {
            if (factory != null) {
                ((FileChannel) factory).close();
            }
        } catch (Exception ignored) {
        }

        ((File) file).delete();
    }

    /**
     * Upload completion role: file, channel, buffer and factory hold uploader, result, sent events
     * and target; count is the attempt number.
     */
    public SpoolWriter(EventUploader context, SendResult strategy, Iterable items, TransportTarget context2, int numAttempts) {
        this.file = context;
        this.channel = strategy;
        this.buffer = items;
        this.factory = context2;
        this.count = numAttempts;
    }

    @Override
    public final Object execute() {
        SendResult strategy = (SendResult) this.channel;
        int strategyType = strategy.status;
        EventUploader context = (EventUploader) this.file;
        Iterable items = (Iterable) this.buffer;
        TransportTarget context2 = (TransportTarget) this.factory;
        // Status 2: the attempt increment and the removal of events at 16 attempts commit
        // together.
        if (strategyType == 2) {
            // Count the attempt, drop events tried 16 times or more, then reschedule.
            SqlEventStore failedStore = (SqlEventStore) context.eventStore;
            // With no events the SQL is skipped but rescheduling still happens.
            if (items.iterator().hasNext()) {
                String update = "UPDATE events SET num_attempts = num_attempts + 1 WHERE _id in " + SqlEventStore.toIdList(items);
                SQLiteDatabase failedDb = failedStore.getDatabase();
                failedDb.beginTransaction();
                try {
                    failedDb.compileStatement(update).execute();
                    failedDb.compileStatement("DELETE FROM events WHERE num_attempts >= 16").execute();
                    failedDb.setTransactionSuccessful();
                } finally {
                    failedDb.endTransaction();
                }
            }
            // Retry is scheduled with the attempt number raised by one.
            context.scheduler.schedule(context2, count + 1, false);
        } else {
            SqlEventStore sentStore = (SqlEventStore) context.eventStore;
            if (items.iterator().hasNext()) {
                String delete = "DELETE FROM events WHERE _id in " + SqlEventStore.toIdList(items);
                sentStore.getDatabase().compileStatement(delete).execute();
            }
            // Status 1 also stores the next allowed call time, now plus the server's wait.
            if (strategy.status == 1) {
                long now = context.clock.getTime();
                ((SqlEventStore) context.eventStore).runInTransaction(new NextCallUpdate(now + strategy.nextRequestWaitMillis, context2));
            }
            EventStore eventStore = context.eventStore;
            SqlEventStore store = (SqlEventStore) eventStore;
            SQLiteDatabase db = store.getDatabase();
            db.beginTransaction();
            boolean hasPendingEvents;
            try {
                Long idLong = SqlEventStore.getContextId(db, context2);
                // A target with no stored context id has no pending events.
                if (idLong == null) {
                    hasPendingEvents = false;
                } else {
                    Cursor c = store.getDatabase().rawQuery("SELECT 1 FROM events WHERE context_id = ? LIMIT 1", new String[] { idLong.toString() });
                    try {
                        hasPendingEvents = c.moveToNext();
                    } finally {
                        c.close();
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            // Events still queued for this target trigger a new upload at attempt 1.
            if (hasPendingEvents) {
                context.scheduler.schedule(context2, 1, true);
            }
        }
        return null;
    }

    /**
     * Builder role: file holds provided interfaces, cls included; channel holds dependencies.
     */
    public SpoolWriter(Class cls, Class[] clsArray) {
        this.file = new HashSet();
        this.channel = new HashSet();
        this.count = 0;
        this.buffer = new HashSet();
        ((HashSet)file).add(cls);
        // Every interface is null-checked before any of them is added.
        for (Class cls2 : clsArray) {
            Intrinsics.checkNotNull(cls2, "Null interface");
        }
        Collections.addAll((HashSet)file, clsArray);
    }

    /**
     * A component may not depend on a type it provides itself.
     */
    public void addDependency(Requirement dependency) {
        if (!((HashSet) this.file).contains(dependency.type)) {
            ((HashSet) this.channel).add(dependency);
            return;
        }
        throw new IllegalArgumentException("Components are not allowed to depend on interfaces they themselves provide.");
    }

    public ComponentSpec build() {
        Object obj = this.factory;
        // Provided and dependency sets are copied, so later builder calls do not change the built
        // spec.
        if (obj != null) {
            return new ComponentSpec(new HashSet((HashSet)this.file), new HashSet((HashSet)this.channel), this.count, (InstanceFactory)obj, (HashSet)this.buffer);
        }
        throw new IllegalStateException("Missing required property: factory.");
    }
}
