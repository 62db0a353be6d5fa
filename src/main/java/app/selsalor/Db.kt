/*
 * Keeps the app's local SQLite state in three tables: an outbox of events, a claim table that lets
 * each scheduled instant run once, and a queue of received messages. addEvent stores events as
 * unsent. unsent and unsentCount read that backlog, markSent flags a delivered batch, and prune
 * later deletes old sent rows. claim, addMessage and finishMessage report whether their write took
 * effect, so callers can tell a first write from a repeat. get hands out one shared instance, and
 * every method goes through that single helper.
 */
package app.selsalor

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.time.Instant
import java.util.UUID

// Três tabelas:
//   · event   — eventos a relatar (sent = 1 depois de confirmados)
//   · fired   — claim das execuções (idempotência)
//   · message — as gravações pendentes
class Db private constructor(ctx: Context) :
    SQLiteOpenHelper(ctx, "box.db", null, 2) {

    /**
     * Runs only when no database file exists and builds the version 2 schema directly, message_id
     * column included, so onUpgrade never runs on the same file.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """create table event (
                id text primary key,
                type text not null,
                scheduled_at integer,
                started_at integer,
                delay_ms integer,
                reason text,
                created_at integer not null,
                sent integer not null default 0,
                message_id text)"""
        )
        // The index covers the sent filter and the created_at ordering used by unsent.
        db.execSQL("create index event_unsent on event (sent, created_at)")
        // Making scheduled_at the primary key is what lets claim succeed at most once per instant.
        db.execSQL(
            "create table fired (scheduled_at integer primary key, claimed_at integer not null)"
        )
        createMessages(db)
    }

    // Instalações v1 ganham a coluna message_id e a tabela message sem perder nada.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // A version 1 file gets both the new column and the message table, for example on an
        // upgrade from 1 to 2.
        if (oldVersion < 2) {
            db.execSQL("alter table event add column message_id text")
            createMessages(db)
        }
    }

    /**
     * onCreate and onUpgrade share this, so both paths end with the same message table. New rows
     * start as 'queued', the status prune never deletes.
     */
    private fun createMessages(db: SQLiteDatabase) {
        db.execSQL(
            """create table message (
                id text primary key,
                kind text not null,
                sound text,
                label text,
                file text,
                expires_at integer not null,
                status text not null default 'queued',
                received_at integer not null)"""
        )
    }

    // --- mensagens ---

    // Idempotente por id: devolve false se já havia, e então ninguém enfileira.
    // Um reenvio não renova o TTL nem duplica a linha.
    fun addMessage(m: BoxMessage): Boolean {
        val v = ContentValues().apply {
            put("id", m.id)
            put("kind", m.kind)
            put("sound", m.sound)
            put("label", m.label)
            put("file", m.file)
            put("expires_at", m.expiresAt.toEpochMilli())
            // received_at is the local insert time, not a field of the message. It orders
            // messagesWith and sets the age that prune compares.
            put("received_at", System.currentTimeMillis())
        }
        // With CONFLICT_IGNORE a duplicate id returns -1 instead of throwing, so the existing row
        // keeps its expires_at and status.
        return writableDatabase.insertWithOnConflict(
            "message", null, v, SQLiteDatabase.CONFLICT_IGNORE
        ) != -1L
    }

    fun hasMessage(id: String): Boolean =
        readableDatabase.compileStatement("select count(*) from message where id = ?")
            .use { s -> s.bindString(1, id); s.simpleQueryForLong() > 0 }

    /**
     * Rows come back oldest-received first. The non-null assertions on id and kind match their not
     * null columns.
     */
    fun messagesWith(status: String): List<BoxMessage> =
        readableDatabase.rawQuery(
            "select * from message where status = ? order by received_at", arrayOf(status)
        ).use { c ->
            buildList {
                while (c.moveToNext()) add(
                    BoxMessage(
                        id = c.getStringCol("id")!!,
                        kind = c.getStringCol("kind")!!,
                        sound = c.getStringCol("sound"),
                        label = c.getStringCol("label"),
                        file = c.getStringCol("file"),
                        expiresAt = Instant.ofEpochMilli(
                            c.getLong(c.getColumnIndexOrThrow("expires_at"))
                        ),
                    )
                )
            }
        }

    /**
     * This update has no guard and overwrites any current status, even a terminal one. Use
     * finishMessage when the change must start from queued or playing.
     */
    fun setMessageStatus(id: String, status: String) {
        writableDatabase.execSQL("update message set status = ? where id = ?", arrayOf(status, id))
    }

    // Estado terminal com guarda: só promove de queued/playing.
    // Devolve false se a transição não ocorreu (outro escritor venceu a corrida).
    fun finishMessage(id: String, status: String): Boolean {
        val v = ContentValues().apply { put("status", status) }
        // update returns the number of rows changed. Since id is the primary key, that is 1 on
        // success and 0 when the id is missing or already terminal.
        return writableDatabase.update(
            "message", v, "id = ? and status in ('queued', 'playing')", arrayOf(id)
        ) == 1
    }

    // --- fired (idempotência) ---

    // true = reivindicado AGORA; false = já tinha um dono (não tocar de novo).
    fun claim(at: Instant): Boolean {
        val v = ContentValues().apply {
            put("scheduled_at", at.toEpochMilli())
            put("claimed_at", System.currentTimeMillis())
        }
        // If two callers claim the same instant, the first insert returns a rowid and the second
        // hits the primary key and gets -1.
        return writableDatabase.insertWithOnConflict(
            "fired", null, v, SQLiteDatabase.CONFLICT_IGNORE
        ) != -1L
    }

    // --- outbox ---

    fun addEvent(
        type: String,
        scheduledFor: Instant? = null,
        startedAt: Instant? = null,
        deltaMs: Long? = null,
        detail: String? = null,
        messageId: String? = null,
    ): BoxEvent {
        // The id is a fresh random UUID and createdAt is the current time. sent starts false, so
        // the row joins the outbox at once.
        val e = BoxEvent(
            id = UUID.randomUUID().toString(),
            type = type,
            scheduledAt = scheduledFor,
            startedAt = startedAt,
            delayMs = deltaMs,
            reason = detail,
            createdAt = Instant.now(),
            sent = false,
            messageId = messageId,
        )
        val v = ContentValues().apply {
            put("id", e.id); put("type", e.type)
            // Absent instants are written as SQL NULL, and getInstantOrNull turns them back into
            // null.
            put("scheduled_at", e.scheduledAt?.toEpochMilli())
            put("started_at", e.startedAt?.toEpochMilli())
            put("delay_ms", e.delayMs)
            put("reason", e.reason)
            put("created_at", e.createdAt.toEpochMilli())
            put("message_id", e.messageId)
        }
        writableDatabase.insert("event", null, v)
        return e
    }

    /**
     * Oldest first and capped by limit, so repeated unsent then markSent batches drain the outbox
     * in creation order.
     */
    fun unsent(limit: Int): List<BoxEvent> =
        query("select * from event where sent = 0 order by created_at limit $limit")

    fun unsentCount(): Long =
        readableDatabase.compileStatement("select count(*) from event where sent = 0")
            .use { it.simpleQueryForLong() }

    /**
     * Newest first, with sent and unsent events mixed together.
     */
    fun recent(limit: Int): List<BoxEvent> =
        query("select * from event order by created_at desc limit $limit")

    // Último agendamento resolvido (played/missed), pelo scheduled_at que ele
    // resolve — não pelo created_at.
    fun lastSignal(): BoxEvent? =
        query(
            "select * from event where type in ('played', 'missed') " +
                "order by scheduled_at desc, created_at desc limit 1"
        ).firstOrNull()

    /**
     * All updates run in one transaction, so if an exception escapes, none of the flags stick. An
     * id with no row updates nothing.
     */
    fun markSent(ids: List<String>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            ids.forEach { db.execSQL("update event set sent = 1 where id = ?", arrayOf(it)) }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    // Podas de manutenção, tudo mais velho que `before`: eventos já enviados,
    // claims, e mensagens que não estão mais em queued.
    // Eventos não-enviados e mensagens queued são intocáveis.
    fun prune(before: Instant) {
        // The cutoff is epoch milliseconds, the unit the compared columns are stored in. fired
        // rows are aged by scheduled_at, not claimed_at.
        val cutoff = before.toEpochMilli()
        writableDatabase.execSQL(
            "delete from event where sent = 1 and created_at < ?", arrayOf(cutoff)
        )
        writableDatabase.execSQL(
            "delete from fired where scheduled_at < ?", arrayOf(cutoff)
        )
        // Queued messages survive at any age. Messages in any other status are removed once
        // received_at falls before the cutoff.
        writableDatabase.execSQL(
            "delete from message where status != 'queued' and received_at < ?", arrayOf(cutoff)
        )
    }

    /**
     * Runs a finished SQL string with no bind arguments and maps every row through toEvent.
     */
    private fun query(sql: String): List<BoxEvent> =
        readableDatabase.rawQuery(sql, null).use { c ->
            buildList { while (c.moveToNext()) add(toEvent(c)) }
        }

    /**
     * The isNull check returns null for SQL NULL instead of using whatever getString yields.
     */
    private fun Cursor.getStringCol(name: String): String? {
        val i = getColumnIndexOrThrow(name)
        return if (isNull(i)) null else getString(i)
    }

    private fun Cursor.getInstantOrNull(name: String): Instant? {
        val i = getColumnIndexOrThrow(name)
        return if (isNull(i)) null else Instant.ofEpochMilli(getLong(i))
    }

    /**
     * Every column is looked up by name, so the column order of select * does not matter.
     */
    private fun toEvent(c: Cursor) = BoxEvent(
        id = c.getString(c.getColumnIndexOrThrow("id")),
        type = c.getString(c.getColumnIndexOrThrow("type")),
        scheduledAt = c.getInstantOrNull("scheduled_at"),
        startedAt = c.getInstantOrNull("started_at"),
        delayMs = c.getLong(c.getColumnIndexOrThrow("delay_ms")).let {
            // The value from getLong is kept only when the column is not NULL. Otherwise delayMs
            // becomes null.
            if (c.isNull(c.getColumnIndexOrThrow("delay_ms"))) null else it
        },
        reason = if (c.isNull(c.getColumnIndexOrThrow("reason"))) null
                 else c.getString(c.getColumnIndexOrThrow("reason")),
        createdAt = c.getInstantOrNull("created_at")!!,
        sent = c.getInt(c.getColumnIndexOrThrow("sent")) == 1,
        messageId = if (c.isNull(c.getColumnIndexOrThrow("message_id"))) null
                    else c.getString(c.getColumnIndexOrThrow("message_id")),
    )

    /**
     * Double-checked locking: the volatile field is read without a lock first, then checked again
     * inside synchronized, so concurrent first calls still build just one Db.
     */
    companion object {
        @Volatile private var instance: Db? = null
        fun get(ctx: Context): Db =
            instance ?: synchronized(this) {
                instance ?: Db(ctx.boxStorage()).also { instance = it }
            }
    }
}
