/*
 * Gathers many unrelated roles in one class: kind records which constructor built the instance,
 * and primary and secondary hold that role's collaborators, so every method casts them to the
 * types it expects and only works on an instance built for its role. The largest role upgrades an
 * SQLite schema one version block at a time, from a stored version up to 17, and uses the hasTable
 * and hasColumn probes so a step can run on a partly upgraded database. Other roles query work
 * dependency tables, scan a byte buffer for pack headers near a target timestamp, write values
 * through a stream writer held in primary, forward platform messages and replies, and track a
 * cancellable scheduled worker.
 */
package app.database.migration;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.media.session.d0_2;
import android.text.TextUtils;
import android.util.Log;
import android.view.animation.Animation;

import assertions.Checks;

import binary.MessageListener;

import channels.Codec;
import channels.MessageHandler;
import channels.OperationCallback;
import channels.Reply;
import channels.ResultHolder;

import com.telretra.amharicaudiobible.R;
import com.google.android.gms.tasks.TaskCompletionSource;

import common.LockHolder;
import common.Preconditions;
import common.StreamWrapper;
import common.VariantValue;

import coroutines.WorkerState;

import cursors.CursorFactory;

import extractor.ClockTimestamps;

import folding.Accumulator;
import folding.Context2;

import graph.Node;

import guards.NullChecks;

import indexing.Counter;

import io.sentry.ILogger;
import io.sentry.n3_2;
import io.sentry.w4_2;
import io.sentry.z1_2;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.locks.ReentrantLock;

import logging.Logger;

import mediautil.ByteBufferReader;
import mediautil.ByteConstants;
import mediautil.TimestampConverter;

import messaging.Result;

import migrations.DocumentPathVisitor;
import migrations.MigrationStep;
import migrations.MigrationVisitor;
import migrations.RowUpdater;
import migrations.RowVisitor;

import persistence.Database;
import persistence.Statement;

import playlist.MasterPlaylist;
import playlist.MediaPlaylist;
import playlist.ParserFactory;

import roomutil.CursorQueries;

import scanning.StartCode;

import seeking.Input;
import seeking.SeekResult;
import seeking.TimestampLocator;

import serialization.Emitter;

import timing.Clock;

import upstream.Stream;

/**
 * Multi-purpose object: what {@link #primary} and {@link #secondary} hold, and how the methods
 * behave, depends on {@link #kind}.
 */
public final class SchemaMigrations
    implements TimestampLocator, ParserFactory, Accumulator, MessageListener, OperationCallback, z1_2 {

  /** Selects which role this instance plays. */
  public int kind;

  /**
   * Role-specific collaborator; methods cast it without checking kind, so calling a method meant
   * for another role fails with ClassCastException or NullPointerException.
   */
  public Object primary;

  /**
   * Second role-specific collaborator, cast the same way as primary; several roles leave it null.
   */
  public Object secondary;

  /**
   * Sets kind to 5 and leaves both collaborators null, so every method that casts them fails until
   * they are assigned.
   */
  public SchemaMigrations() {
    kind = 5;
  }

  /**
   * Returns true when no prerequisite of the given work spec is in a state other than 2; the SQL
   * computes COUNT(*)=0, so a spec with no dependency rows also yields true.
   */
  public final boolean allPrerequisitesDone(String id) {
    Statement statement =
        Statement.acquire(
            1,
            "SELECT COUNT(*)=0 FROM dependency WHERE work_spec_id=? AND prerequisite_id IN (SELECT id FROM workspec WHERE state!=2)");
    // A null id binds SQL NULL, and work_spec_id=NULL matches no row, so the count is 0 and the
    // method returns true.
    if (id == null) {
      statement.bindNull(1);
    } else {
      statement.bindString(1, id);
    }
    ((Database) primary).assertNotSuspendingTransaction();
    Cursor cursor = CursorQueries.query((Database) primary, statement);
    try {
      // An empty cursor yields false; otherwise column 0 holds the 0/1 result of the COUNT(*)=0
      // comparison.
      return cursor.moveToFirst() && cursor.getInt(0) != 0;
    } finally {
      cursor.close();
      statement.release();
    }
  }

  /**
   * Runs the step only when none of the listed tables exist, logs and skips when all exist, and
   * throws when they disagree, so a half-created group is never filled in silently.
   */
  public final void runMigrationIfTablesAbsent(String[] neededTables, MigrationStep migration) {
    // Built up front only for messages; for {"a","b"} it reads "[a, b]".
    String tableNames = "[" + TextUtils.join(", ", neededTables) + "]";
    boolean exists = false;
    for (int i = 0; i < neededTables.length; ++i) {
      String table = neededTables[i];
      boolean tableExists = hasTable(table);
      // The first table sets the expected state and every later table must match it; e.g. for
      // targets present and target_globals absent the loop throws at the second name.
      if (i == 0) {
        exists = tableExists;
      } else if (tableExists != exists) {
        String error = "Expected all of " + tableNames + " to either exist or not, but ";
        if (exists) {
          error += neededTables[0] + " exists and " + table + " does not";
        } else {
          error += neededTables[0] + " does not exist and " + table + " does";
        }
        throw new IllegalStateException(error);
      }
    }
    // An empty array leaves exists false, so the step runs without any table check.
    if (!exists) {
      migration.run();
    } else {
      Logger.log(
          1, "SQLiteSchema", "Skipping migration because all of " + tableNames + " already exist");
    }
  }

  /**
   * True only while the worker has neither started nor been cancelled; cancel() sets cancelled, so
   * after it this returns false.
   */
  public final boolean isPending() {
    WorkerState state = (WorkerState) primary;
    return !state.started && !state.cancelled;
  }

  /**
   * Returns the top of the item stack without removing it, or null when the deque is empty.
   */
  public final w4_2 peekItem() {
    return (w4_2) ((Deque) primary).peek();
  }

  /**
   * Each block guards on fromVersion, so a database at version v runs every block above v in
   * order; e.g. from 12 only the 13 to 17 blocks run. Later blocks rely on tables and columns from
   * earlier ones, so their order must not change.
   */
  public final void migrateSchema(int fromVersion) {
    final long startMs = System.currentTimeMillis();

    if (fromVersion < 1) {
      runMigrationIfTablesAbsent(
          new String[] {"mutation_queues", "mutations", "document_mutations"},
          new MigrationStep(this, 7));

      runMigrationIfTablesAbsent(
          new String[] {"targets", "target_globals", "target_documents"},
          new MigrationStep(this, 0));

      runMigrationIfTablesAbsent(new String[] {"remote_documents"}, new MigrationStep(this, 4));
    }

    // Version 0 skips the drop because the first block has just created the target tables;
    // versions 1 and 2 drop them and build them again.
    if (fromVersion < 3) {
      if (fromVersion != 0) {
        if (hasTable("targets")) {
          ((SQLiteDatabase) primary).execSQL("DROP TABLE targets");
        }
        if (hasTable("target_globals")) {
          ((SQLiteDatabase) primary).execSQL("DROP TABLE target_globals");
        }
        if (hasTable("target_documents")) {
          ((SQLiteDatabase) primary).execSQL("DROP TABLE target_documents");
        }

        runMigrationIfTablesAbsent(
            new String[] {"targets", "target_globals", "target_documents"},
            new MigrationStep(this, 0));
      }
    }

    // A target_globals row count other than one gets a row of zeros inserted, so the update below
    // has a row to write target_count into.
    if (fromVersion < 4) {
      if (DatabaseUtils.queryNumEntries((SQLiteDatabase) primary, "target_globals") != 1L) {
        ((SQLiteDatabase) primary).execSQL(
            "INSERT INTO target_globals (highest_target_id, highest_listen_sequence_number, "
                + "last_remote_snapshot_version_seconds, last_remote_snapshot_version_nanos) "
                + "VALUES (?, ?, ?, ?)",
            new String[] {"0", "0", "0", "0"});
      }
      if (!hasColumn("target_globals", "target_count")) {
        ((SQLiteDatabase) primary).execSQL(
            "ALTER TABLE target_globals ADD COLUMN target_count INTEGER");
      }

      // The update has no WHERE clause and writes this count into every target_globals row.
      long numTargets = DatabaseUtils.queryNumEntries((SQLiteDatabase) primary, "targets");
      ContentValues cv = new ContentValues();
      cv.put("target_count", numTargets);
      ((SQLiteDatabase) primary).update("target_globals", cv, null, null);
    }

    if (fromVersion < 5) {
      if (!hasColumn("target_documents", "sequence_number")) {
        ((SQLiteDatabase) primary).execSQL(
            "ALTER TABLE target_documents ADD COLUMN sequence_number INTEGER");
      }
    }

    // Visits each mutation queue's uid and last acknowledged batch id with the version 6 visitor.
    if (fromVersion < 6) {
      new d0_2(19, (SQLiteDatabase) primary, "SELECT uid, last_acknowledged_batch_id FROM mutation_queues")
          .F(new MigrationVisitor(this, 1));
    }

    // Adds a sentinel row with target_id 0 for each remote document that lacks one, stamped with
    // the current highest listen sequence number.
    if (fromVersion < 7) {
      SQLiteDatabase database = (SQLiteDatabase) primary;
      com.startapp.sdk.components.e_2 readSequenceNumber = new com.startapp.sdk.components.e_2(9);
      Object result;
      try (Cursor cursor =
          database.rawQuery("SELECT highest_listen_sequence_number FROM target_globals LIMIT 1", null)) {
        result = cursor.moveToFirst() ? readSequenceNumber.apply(cursor) : null;
      }
      Long highestSequenceNumber = (Long) result;
      // An empty target_globals table or a null column leaves the value null and fails here before
      // any sentinel is written.
      Checks.hardAssert("Missing highest sequence number", highestSequenceNumber != null);
      long sequenceNumber = highestSequenceNumber;

      SQLiteStatement insertSentinelStatement =
          ((SQLiteDatabase) primary).compileStatement("INSERT INTO target_documents "
              + "(target_id, path, sequence_number) "
              + "VALUES (0, ?, ?)");

      // For each document, create a corresponding sentinel row in target_documents, which is only
      // created if it doesn't already exist.
      d0_2 sentinelQuery =
          new d0_2(19, (SQLiteDatabase) primary,
              "SELECT RD.path FROM remote_documents AS RD "
                  + "WHERE NOT EXISTS (SELECT TD.path FROM target_documents AS TD "
                  + "WHERE RD.path = TD.path AND TD.target_id = 0) "
                  + "LIMIT ?");
      sentinelQuery.x(100);
      boolean[] found = new boolean[1];
      // Runs the batched query until a pass ends with found[0] still false; the NOT EXISTS clause
      // drops documents that already have a sentinel, so each pass sees new rows until none are
      // left.
      do {
        found[0] = false;
        sentinelQuery.F(new RowVisitor(found, insertSentinelStatement, sequenceNumber));
      } while (found[0]);
    }

    // Creates collection_parents when absent, then fills it from the paths of existing remote
    // documents and document mutations through one shared indexer.
    if (fromVersion < 8) {
      runMigrationIfTablesAbsent(new String[] {"collection_parents"}, new MigrationStep(this, 8));

      Counter collectionParents = new Counter(24, 0);
      SQLiteStatement insertParentStatement =
          ((SQLiteDatabase) primary).compileStatement(
              "INSERT OR REPLACE INTO collection_parents (collection_id, parent) VALUES (?, ?)");
      // Both visitors below feed the same indexer, so its counter and insert statement are shared
      // between the two scans; INSERT OR REPLACE keeps repeated collection and parent pairs to one
      // row.
      RowUpdater indexer = new RowUpdater(2, collectionParents, insertParentStatement);

      // Index existing remote documents.
      new d0_2(19, (SQLiteDatabase) primary, "SELECT path FROM remote_documents")
          .F(new DocumentPathVisitor(indexer, 1));

      // Index existing mutations.
      new d0_2(19, (SQLiteDatabase) primary, "SELECT path FROM document_mutations")
          .F(new DocumentPathVisitor(indexer, 2));
    }

    if (fromVersion < 9) {
      boolean hasSecondsColumn = hasColumn("remote_documents", "read_time_seconds");
      boolean hasNanosColumn = hasColumn("remote_documents", "read_time_nanos");
      // Both read-time columns must be present or both absent; exactly one present is treated as a
      // broken schema.
      Checks.hardAssert(
          "Table contained just one of read_time_seconds or read_time_nanos",
          hasSecondsColumn == hasNanosColumn);

      // When both columns already exist, the target protos are reprocessed instead of adding the
      // columns; fromVersion 9 reaches the same visitor through the next block.
      if (hasSecondsColumn && hasNanosColumn) {
        new d0_2(19, (SQLiteDatabase) primary, "SELECT target_id, target_proto FROM targets")
            .F(new MigrationVisitor(this, 2));
      } else {
        ((SQLiteDatabase) primary).execSQL(
            "ALTER TABLE remote_documents ADD COLUMN read_time_seconds INTEGER");
        ((SQLiteDatabase) primary).execSQL(
            "ALTER TABLE remote_documents ADD COLUMN read_time_nanos INTEGER");
      }
    }

    // Version 9 alone skips the block above yet still needs this pass over the targets.
    if (fromVersion == 9) {
      new d0_2(19, (SQLiteDatabase) primary, "SELECT target_id, target_proto FROM targets")
          .F(new MigrationVisitor(this, 2));
    }

    // Every database below 11 gets one more pass over targets with visitor 0, after any version 9
    // pass.
    if (fromVersion < 11) {
      new d0_2(19, (SQLiteDatabase) primary, "SELECT target_id, target_proto FROM targets")
          .F(new MigrationVisitor(this, 0));
    }

    if (fromVersion < 12) {
      runMigrationIfTablesAbsent(
          new String[] {"bundles", "named_queries"}, new MigrationStep(this, 6));
    }

    // Fills path_length for remote documents in batches; the IS NULL filter means each pass picks
    // rows the previous pass did not update, and the loop stops once a pass finds none.
    if (fromVersion < 13) {
      if (!hasColumn("remote_documents", "path_length")) {
        ((SQLiteDatabase) primary).execSQL(
            "ALTER TABLE remote_documents ADD COLUMN path_length INTEGER");
      }

      d0_2 pathQuery =
          new d0_2(19, (SQLiteDatabase) primary,
              "SELECT path FROM remote_documents WHERE path_length IS NULL LIMIT ?");
      pathQuery.x(100);
      SQLiteStatement updateLengthStatement =
          ((SQLiteDatabase) primary).compileStatement(
              "UPDATE remote_documents SET path_length = ? WHERE path = ?");
      boolean[] found = new boolean[1];
      do {
        found[0] = false;
        pathQuery.F(new RowUpdater(3, found, updateLengthStatement));
      } while (found[0]);
    }

    // INSERT OR IGNORE records the BUILD_OVERLAYS entry once, even if the migration is run again.
    if (fromVersion < 14) {
      runMigrationIfTablesAbsent(new String[] {"document_overlays"}, new MigrationStep(this, 2));

      runMigrationIfTablesAbsent(new String[] {"data_migrations"}, new MigrationStep(this, 1));

      ((SQLiteDatabase) primary).execSQL(
          "INSERT OR IGNORE INTO data_migrations (migration_name) VALUES (?)",
          new String[] {"BUILD_OVERLAYS"});
    }

    // Existing rows with no read time get 0 seconds and 0 nanos, so later code can read both
    // columns without null checks.
    if (fromVersion < 15) {
      ((SQLiteDatabase) primary).execSQL(
          "UPDATE remote_documents SET read_time_seconds = 0, read_time_nanos = 0 "
              + "WHERE read_time_seconds IS NULL");
    }

    if (fromVersion < 16) {
      runMigrationIfTablesAbsent(
          new String[] {
              "index_configuration",
              "index_state",
              "index_entries",
          },
          new MigrationStep(this, 3));
    }

    if (fromVersion < 17) {
      runMigrationIfTablesAbsent(new String[] {"globals"}, new MigrationStep(this, 5));
    }

    // The target version in the log is fixed at 17, matching the last block above.
    Logger.log(
        1,
        "SQLiteSchema",
        "Migration from version %s to %s took %s milliseconds",
        fromVersion,
        17,
        System.currentTimeMillis() - startMs);
  }

  /**
   * Sends a message to the Messenger built from the binder; arg1 is always 1 and replies go to
   * replyTo.
   */
  public final void sendMessage(int what, Bundle data, Messenger replyTo) throws RemoteException {
    Message message = Message.obtain();
    message.what = what;
    message.arg1 = 1;
    message.setData(data);
    message.replyTo = replyTo;
    ((Messenger) primary).send(message);
  }

  /**
   * For kind 10 the result counts the nodes that lookup cannot resolve, adding 1 to the running
   * Integer each time; every other kind collects each value into the list in primary and returns
   * null.
   */
  @Override
  public final Object accumulate(Node node, Object value, Object accumulated) {
    switch (kind) {
      case 10:
        {
          Integer count = (Integer) accumulated;
          return ((Context2) primary).lookup(node) == null ? count.intValue() + 1 : count.intValue();
        }
      default:
        {
          ((ArrayList) primary).add(value);
          return null;
        }
    }
  }

  public final boolean hasColumn(String table, String column) {
    ArrayList<String> columns = new ArrayList<>();
    Cursor cursor = null;
    try {
      // The table name is concatenated into the SQL, so it must be a plain identifier.
      cursor = ((SQLiteDatabase) primary).rawQuery("PRAGMA table_info(" + table + ")", null);
      int nameIndex = cursor.getColumnIndex("name");
      while (cursor.moveToNext()) {
        columns.add(cursor.getString(nameIndex));
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return columns.indexOf(column) != -1;
  }

  /**
   * Returns true when sqlite_master has any row whose tbl_name equals the argument; the name goes
   * to the cursor factory, not to the selectionArgs, which are null.
   */
  public final boolean hasTable(String table) {
    SQLiteDatabase database = (SQLiteDatabase) primary;
    Object[] args = {table};
    try (Cursor cursor =
        database.rawQueryWithFactory(
            new CursorFactory(args, 2), "SELECT 1=1 FROM sqlite_master WHERE tbl_name = ?", null, null)) {
      return cursor.moveToFirst();
    }
  }

  /**
   * Scans up to 20000 bytes ahead of the input's position for pack headers, reading each pack's
   * clock value and converting it. It returns the first pack whose timestamp lies within 100000
   * below the target, the last pack before an overshoot, or, when the window ends, the end of the
   * last pack together with its timestamp.
   */
  @Override
  public final SeekResult locate(Input input, long targetTimestamp) throws IOException {
    long position = input.getPosition();
    // The window is capped by the bytes left; e.g. length 50000 and position 45000 give 5000
    // bytes.
    int bytesToSearch = (int) Math.min(20000L, input.getLength() - position);
    ((ByteBufferReader) secondary).reset(bytesToSearch);
    input.peekFully(((ByteBufferReader) secondary).data, 0, bytesToSearch);
    ByteBufferReader buffer = (ByteBufferReader) secondary;
    int lastPackEnd = -1;
    int lastPackStart = -1;
    // This value marks that no timestamp has been seen yet; readScr returns it for a clock that
    // cannot be read, and such packs are skipped without updating lastTimestamp.
    long lastTimestamp = -9223372036854775807L;
    // A start code needs four bytes, so the scan stops with fewer than four left.
    while (buffer.bytesLeft() >= 4) {
      // 442 is the pack header start code.
      if (StartCode.peekInt(buffer.position, buffer.data) != 442) {
        buffer.skipBytes(1);
        continue;
      }
      // Skips the four-byte start code so readScr begins at the clock field.
      buffer.skipBytes(4);
      long scr = ClockTimestamps.readScr(buffer);
      if (scr != -9223372036854775807L) {
        long timestamp = ((TimestampConverter) primary).adjust(scr);
        // Overshoot on the first timed pack returns type -1 with that timestamp; later it returns
        // type 0 at the start of the previous timed pack.
        if (timestamp > targetTimestamp) {
          return lastTimestamp == -9223372036854775807L
              ? new SeekResult(-1, timestamp, position)
              : new SeekResult(0, -9223372036854775807L, position + lastPackStart);
        }
        // E.g. target 500000 with a pack at 450000 passes, since 550000 > 500000, and returns that
        // pack.
        if (100000L + timestamp > targetTimestamp) {
          long packPosition = position + buffer.position;
          return new SeekResult(0, -9223372036854775807L, packPosition);
        }
        lastPackStart = buffer.position;
        lastTimestamp = timestamp;
      }
      // Any truncated field below moves to limit, so a pack cut off by the window ends the outer
      // loop.
      int limit = buffer.limit;
      // Skip the rest of the pack: stuffing, an optional system header and any following packets.
      skipPack:
      {
        if (buffer.bytesLeft() < 10) {
          buffer.setPosition(limit);
        } else {
          buffer.skipBytes(9);
          // Only the low three bits of this byte give the stuffing length, so at most 7 bytes are
          // skipped.
          int stuffingLength = buffer.readUnsignedByte() & 7;
          if (buffer.bytesLeft() < stuffingLength) {
            buffer.setPosition(limit);
          } else {
            buffer.skipBytes(stuffingLength);
            if (buffer.bytesLeft() >= 4) {
              // An optional header with start code 443 is skipped using its two-byte length.
              if (StartCode.peekInt(buffer.position, buffer.data) == 443) {
                buffer.skipBytes(4);
                int headerLength = buffer.readUnsignedShort();
                if (buffer.bytesLeft() < headerLength) {
                  buffer.setPosition(limit);
                  break skipPack;
                }
                buffer.skipBytes(headerLength);
              }
              // Skips packets while the next start code begins with the bytes 0, 0, 1 and is
              // neither a new pack (442) nor 441.
              while (buffer.bytesLeft() >= 4) {
                int startCode = StartCode.peekInt(buffer.position, buffer.data);
                if (startCode == 442 || startCode == 441 || startCode >>> 8 != 1) {
                  break;
                }
                buffer.skipBytes(4);
                if (buffer.bytesLeft() < 2) {
                  buffer.setPosition(limit);
                  break;
                }
                int packetLength = buffer.readUnsignedShort();
                // A packet length past the window is clamped to the limit.
                buffer.setPosition(Math.min(buffer.limit, buffer.position + packetLength));
              }
            } else {
              buffer.setPosition(limit);
            }
          }
        }
      }
      // Records where this pack ended for the fallback result.
      lastPackEnd = buffer.position;
    }
    // Without any timed pack the scan returns NOT_FOUND.
    return lastTimestamp != -9223372036854775807L
        ? new SeekResult(-2, lastTimestamp, position + lastPackEnd)
        : SeekResult.NOT_FOUND;
  }

  /**
   * Calls d0 and a on the writer, then writes the long's decimal text; a checked exception from
   * the writer is rethrown unchanged.
   */
  @Override
  public final z1_2 b(long value) {
    try {
      io.sentry.vendor.gson.stream.c_2 writer = (io.sentry.vendor.gson.stream.c_2) primary;
      writer.d0();
      writer.a();
      writer.a.write(Long.toString(value));
      return this;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * A null number goes through w; otherwise its toString text is written as is.
   */
  @Override
  public final z1_2 c(Number number) {
    try {
      io.sentry.vendor.gson.stream.c_2 writer = (io.sentry.vendor.gson.stream.c_2) primary;
      if (number == null) {
        writer.w();
      } else {
        writer.d0();
        String text = number.toString();
        // Infinity and NaN are refused unless the flag set by i is true.
        if (!writer.f && (text.equals("-Infinity") || text.equals("Infinity") || text.equals("NaN"))) {
          throw new IllegalArgumentException("Numeric values must be finite, but was " + number);
        }
        writer.a();
        writer.a.append(text);
      }
      return this;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Same finite check as c, applied to the double before its text is written.
   */
  @Override
  public final z1_2 d(double value) {
    try {
      io.sentry.vendor.gson.stream.c_2 writer = (io.sentry.vendor.gson.stream.c_2) primary;
      writer.d0();
      if (!writer.f && (Double.isNaN(value) || Double.isInfinite(value))) {
        throw new IllegalArgumentException("Numeric values must be finite, but was " + value);
      }
      writer.a();
      writer.a.append(Double.toString(value));
      return this;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Writes a single newline after the d0 and a calls.
   */
  @Override
  public final z1_2 e() {
    try {
      io.sentry.vendor.gson.stream.c_2 writer = (io.sentry.vendor.gson.stream.c_2) primary;
      writer.d0();
      writer.a();
      writer.a.append("\n");
      return this;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Unlike its siblings this one has no catch, so whatever Q throws passes straight to the caller.
   */
  @Override
  public final z1_2 f(String value) {
    io.sentry.vendor.gson.stream.c_2 writer = (io.sentry.vendor.gson.stream.c_2) primary;
    if (value == null) {
      writer.w();
    } else {
      writer.d0();
      writer.a();
      writer.Q(value);
    }
    return this;
  }

  @Override
  public final void onSuccess(Serializable result) {
    ((Reply) primary).success(result);
  }

  /**
   * Grows writer.b by doubling when full, pushes 3 and writes character 123; u passes 3 as its
   * first argument.
   */
  @Override
  public final z1_2 h() {
    try {
      io.sentry.vendor.gson.stream.c_2 writer = (io.sentry.vendor.gson.stream.c_2) primary;
      writer.d0();
      writer.a();
      int size = writer.c;
      int[] stack = writer.b;
      // Doubling when c equals the array length keeps the push below in bounds; e.g. size 32 grows
      // to 64.
      if (size == stack.length) {
        writer.b = Arrays.copyOf(stack, size * 2);
      }
      writer.b[writer.c++] = 3;
      writer.a.write(123);
      return this;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Sets the flag that c and d check before refusing non-finite numbers.
   */
  @Override
  public final void i(boolean lenient) {
    ((io.sentry.vendor.gson.stream.c_2) primary).f = lenient;
  }

  /**
   * Hands this instance and the logger to the emitter, which calls back into these write methods.
   */
  @Override
  public final z1_2 j(ILogger logger, Object value) {
    ((Emitter) secondary).serialize(this, logger, value);
    return this;
  }

  /**
   * Every failure is reported with the error code sqlite_error and the given message and details.
   */
  @Override
  public final void onError(String message, HashMap details) {
    ((Reply) primary).error("sqlite_error", message, details);
  }

  @Override
  public final z1_2 l(Boolean value) {
    try {
      io.sentry.vendor.gson.stream.c_2 writer = (io.sentry.vendor.gson.stream.c_2) primary;
      if (value == null) {
        writer.w();
      } else {
        writer.d0();
        writer.a();
        writer.a.write(value.booleanValue() ? "true" : "false");
      }
      return this;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  @Override
  public final z1_2 m() {
    ((io.sentry.vendor.gson.stream.c_2) primary).w();
    return this;
  }

  @Override
  public final z1_2 n() {
    ((io.sentry.vendor.gson.stream.c_2) primary).b(1, 2, ']');
    return this;
  }

  @Override
  public final Stream createParser() {
    return new StreamWrapper(5, ((ParserFactory) primary).createParser(), (List) secondary);
  }

  /**
   * Throws for a null name, for g already set and for c equal to zero; otherwise it only stores
   * the name in g.
   */
  @Override
  public final z1_2 p(String name) {
    io.sentry.vendor.gson.stream.c_2 writer = (io.sentry.vendor.gson.stream.c_2) primary;
    if (name == null) {
      throw new NullPointerException("name == null");
    }
    if (writer.g != null) {
      throw new IllegalStateException();
    }
    if (writer.c == 0) {
      throw new IllegalStateException("JsonWriter is closed.");
    }
    writer.g = name;
    return this;
  }

  /**
   * Writes the literal true or false; unlike l it takes a primitive, so there is no null branch.
   */
  @Override
  public final z1_2 q(boolean value) {
    try {
      io.sentry.vendor.gson.stream.c_2 writer = (io.sentry.vendor.gson.stream.c_2) primary;
      writer.d0();
      writer.a();
      writer.a.write(value ? "true" : "false");
      return this;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Same growth and push as h, but pushes 1 and writes character 91; n passes 1 as its first
   * argument.
   */
  @Override
  public final z1_2 r() {
    try {
      io.sentry.vendor.gson.stream.c_2 writer = (io.sentry.vendor.gson.stream.c_2) primary;
      writer.d0();
      writer.a();
      int size = writer.c;
      int[] stack = writer.b;
      if (size == stack.length) {
        writer.b = Arrays.copyOf(stack, size * 2);
      }
      writer.b[writer.c++] = 1;
      writer.a.write(91);
      return this;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Wraps the playlist-specific parser from the factory in primary with the list in secondary, as
   * the no-argument form does.
   */
  @Override
  public final Stream createParser(MasterPlaylist masterPlaylist, MediaPlaylist mediaPlaylist) {
    return new StreamWrapper(
        5, ((ParserFactory) primary).createParser(masterPlaylist, mediaPlaylist), (List) secondary);
  }

  /**
   * Resets the buffer to the shared empty array, so it holds no data until locate refills it.
   */
  @Override
  public final void reset() {
    ByteBufferReader buffer = (ByteBufferReader) secondary;
    byte[] empty = ByteConstants.EMPTY;
    buffer.resetData(empty.length, empty);
  }

  /**
   * Only kind 4 prints the variant in secondary; other kinds use Object's form.
   */
  @Override
  public final String toString() {
    switch (kind) {
      case 4:
        return "Variant: {" + ((VariantValue) secondary).toString() + "}";
      default:
        return super.toString();
    }
  }

  @Override
  public final z1_2 u() {
    ((io.sentry.vendor.gson.stream.c_2) primary).b(3, 5, '}');
    return this;
  }

  /**
   * Decodes the message with the channel's codec and passes it to the handler with the reply
   * wrapped.
   */
  @Override
  public final void onMessage(ByteBuffer message, Result reply) {
    try {
      ((MessageHandler) primary)
          .handle(
              ((Codec) ((MessageChannel) secondary).codec).decode(message), new n3_2(15, this, reply));
    } catch (RuntimeException e) {
      Log.e(
          "BasicMessageChannel#" + (String) ((MessageChannel) secondary).name,
          "Failed to handle message",
          e);
      // A handler failure is logged under the channel name and still answered with null, so the
      // sender gets a reply.
      reply.reply(null);
    }
  }

  /**
   * Marks the state cancelled before cancelling the future, without interrupting a running task,
   * so isPending turns false right away.
   */
  public final void cancel() {
    ((WorkerState) primary).cancelled = true;
    ((ScheduledFuture) secondary).cancel(false);
  }

  /**
   * Drops both references; any later method that casts them fails.
   */
  public final void clear() {
    primary = null;
    secondary = null;
  }

  /**
   * Lists the work spec ids that name the given id as a prerequisite; a null id binds NULL,
   * matches nothing and gives an empty list.
   */
  public final ArrayList getDependentWorkIds(String id) {
    Statement statement =
        Statement.acquire(1, "SELECT work_spec_id FROM dependency WHERE prerequisite_id=?");
    if (id == null) {
      statement.bindNull(1);
    } else {
      statement.bindString(1, id);
    }
    ((Database) primary).assertNotSuspendingTransaction();
    Cursor cursor = CursorQueries.query((Database) primary, statement);
    ArrayList<String> ids;
    try {
      ids = new ArrayList<>(cursor.getCount());
      while (cursor.moveToNext()) {
        // A null column value is kept as a null entry, not skipped.
        ids.add(cursor.isNull(0) ? null : cursor.getString(0));
      }
    } finally {
      cursor.close();
      statement.release();
    }
    return ids;
  }

  /**
   * Looks up a string resource by name in the package stored in secondary.
   */
  public final String getString(String name) {
    String packageName = (String) secondary;
    int identifier = ((Resources) primary).getIdentifier(name, "string", packageName);
    // getIdentifier returns 0 for an unknown name, which maps to null instead of an exception.
    if (identifier == 0) {
      return null;
    }
    return ((Resources) primary).getString(identifier);
  }

  /**
   * Takes the collaborators in role order; the overload below takes them in reverse with kind
   * last.
   */
  public SchemaMigrations(int kind, Object primary, Object secondary) {
    this.kind = kind;
    this.primary = primary;
    this.secondary = secondary;
  }

  /**
   * Used by the channel constructor, so there secondary is the channel and primary the handler.
   */
  public SchemaMigrations(Object secondary, Object primary, int kind) {
    this.kind = kind;
    this.secondary = secondary;
    this.primary = primary;
  }

  public SchemaMigrations(Context context) {
    kind = 8;
    NullChecks.checkNotNull(context);
    Resources resources = context.getResources();
    primary = resources;
    // The package name comes from a resource known to be present, so getString can later resolve
    // names against it.
    secondary = resources.getResourcePackageName(R.string.common_google_play_services_unknown_issue);
  }

  /**
   * The writer is wrapped as the stream target, and the emitter's delegate takes maxDepth.
   */
  public SchemaMigrations(Writer writer, int maxDepth) {
    kind = 20;
    primary = new io.sentry.vendor.gson.stream.c_2(writer);
    Emitter emitter = new Emitter(0, 0);
    emitter.delegate = new Clock(maxDepth, 10);
    secondary = emitter;
  }

  public SchemaMigrations(ResultHolder holder) {
    kind = 17;
    primary = new TaskCompletionSource<>();
    secondary = holder;
  }

  public SchemaMigrations(Database database) {
    kind = 0;
    primary = database;
    secondary = new InsertAdapter(this, database, 0);
  }

  /**
   * Kind 4 gets only a LockHolder and leaves secondary null; every other kind gets a ReentrantLock
   * paired with an insertion-ordered map.
   */
  public SchemaMigrations(int kind) {
    this.kind = kind;
    if (kind != 4) {
      primary = new ReentrantLock();
      secondary = new LinkedHashMap<>();
      return;
    }
    primary = new LockHolder(4);
  }

  /**
   * Requires a logger and starts the deque with rootItem as its only element.
   */
  public SchemaMigrations(ILogger logger, w4_2 rootItem) {
    kind = 21;
    primary = new LinkedBlockingDeque<>();
    io.flutter.view.m_2.n0(logger, "logger is required");
    secondary = logger;
    ((Deque) primary).push(rootItem);
  }

  /** Copies the item stack of {@code other}, keeping the bottom-to-top order. */
  public SchemaMigrations(SchemaMigrations other) {
    // getLast is the bottom of the other stack, because push adds at the front; it becomes this
    // stack's root.
    this((ILogger) other.secondary, new w4_2((w4_2) ((Deque) other.primary).getLast()));
    // Walks from bottom to top; the first item is skipped because it was copied above.
    Iterator iterator = ((Deque) other.primary).descendingIterator();
    if (iterator.hasNext()) {
      iterator.next();
    }
    // Pushing bottom to top rebuilds the order; e.g. other [C, B, A] from top gives A as root,
    // then B and C pushed, so [C, B, A].
    while (iterator.hasNext()) {
      ((Deque) primary).push(new w4_2((w4_2) iterator.next()));
    }
  }

  /**
   * The int is ignored; it behaves exactly like the one-argument form.
   */
  public SchemaMigrations(TimestampConverter converter, int unused) {
    this(converter);
  }

  public SchemaMigrations(TimestampConverter converter) {
    kind = 6;
    primary = converter;
    secondary = new ByteBufferReader();
  }

  /**
   * Both animation constructors use kind 2; this one stores the Animation in primary and leaves
   * secondary null.
   */
  public SchemaMigrations(Animation animation) {
    kind = 2;
    primary = animation;
    secondary = null;
  }

  /**
   * Wraps the animator in a new AnimatorSet held in secondary, leaving primary null.
   */
  public SchemaMigrations(Animator animator) {
    kind = 2;
    primary = null;
    AnimatorSet set = new AnimatorSet();
    secondary = set;
    set.play(animator);
  }

  public SchemaMigrations(WorkerState state, ScheduledFuture future, int unused) {
    this(state, future);
  }

  public SchemaMigrations(WorkerState state, ScheduledFuture future) {
    kind = 19;
    primary = state;
    // The future must be non-null because cancel calls it without a check.
    Preconditions.checkNotNull(future, "future");
    secondary = future;
  }

  /**
   * Resolves to the secondary-first constructor with kind 16, the layout onMessage expects.
   */
  public SchemaMigrations(MessageChannel channel, MessageHandler handler) {
    this(channel, handler, 16);
  }

  /**
   * Resolves to the kind-first constructor, so the map is primary and the set is secondary.
   */
  public SchemaMigrations(HashMap map, HashSet set) {
    this(13, map, set);
  }

  /**
   * Kind 1; sendMessage sends through the Messenger built here.
   */
  public SchemaMigrations(IBinder binder, Bundle extras) {
    kind = 1;
    primary = new Messenger(binder);
    secondary = extras;
  }

  /** Rethrows {@code thrown} without declaring its checked type. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The unchecked cast lets a checked exception leave the callers without being declared; the
    // method never returns normally, so the throw at each call site is never reached.
    throw (T) thrown;
  }
}
