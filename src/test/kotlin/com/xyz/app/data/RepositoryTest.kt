/*
 * Runs several complete users against each other. Each User has its own DesktopPlatform folder,
 * AppLock and Repository. relay moves queued outbox fragments between users by hand: it calls the
 * receiver's onIncoming and then fragmentSent on the sender. Photos go through a small in-process
 * HTTP server that keeps PUT bodies in memory and serves them back by id. Xyz holds one global
 * platform, lock and repository, so code that reads Xyz sees whichever User last called use(). For
 * that reason the photo and lock tests call use() before acting. until polls for background work
 * and gives up after 15 seconds.
 */
package com.xyz.app.data

import com.sun.net.httpserver.HttpServer
import com.xyz.app.platform.DesktopPlatform
import com.xyz.app.platform.FilePhoto
import com.xyz.app.platform.Xyz
import com.xyz.app.security.AppLock
import com.xyz.app.security.UnlockResult
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Usuarios completos (Repository + DesktopPlatform propia + AppLock) con el núcleo de verdad.
 * Los fragmentos que cada uno encola se llevan a mano al onIncoming del destinatario, como haría
 * el canal; las fotos van a un servidor ntfy mínimo en localhost.
 */
class RepositoryTest {
    /**
     * JUnit supplies a fresh directory for each test. Each User works in a subfolder named after
     * it, so no two users share files.
     */
    @TempDir
    lateinit var dir: File

    /**
     * Uploaded bodies keyed by generated id. A concurrent map is used because the server's handler
     * runs off the test thread.
     */
    private val blobs = ConcurrentHashMap<String, ByteArray>()

    /**
     * Binding to port 0 lets the OS pick a free port, and address.port reads back the real one. A
     * backlog of 0 means the system default.
     */
    private val ntfy = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { ex ->
            val (code, body) = if (ex.requestMethod == "PUT") {
                // Ids follow the number of stored blobs, so the first upload becomes b0 and the
                // next b1.
                val id = "b${blobs.size}"
                blobs[id] = ex.requestBody.readBytes()
                // The reply carries the id, a download URL on this same server ending in that id,
                // and an expiry in epoch seconds 10800 s (three hours) ahead.
                200 to """{"id":"$id","attachment":{"url":"http://localhost:${address.port}/file/$id","expires":${System.currentTimeMillis() / 1000 + 10800}}}""".toByteArray()
            } else blobs[ex.requestURI.path.substringAfterLast('/')]?.let { 200 to it } ?: (404 to ByteArray(0))
            // Any non-PUT request is answered from the last path segment, and an unknown id gives
            // 404 with an empty body. A length of -1 tells HttpServer there is no body at all;
            // otherwise the exact byte count is sent.
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            // Closing the response stream ends the exchange.
            ex.responseBody.use { it.write(body) }
        }
        // The server starts during construction, so it is already listening before any User reads
        // its port.
        start()
    }

    /**
     * Stops the server after every test without waiting for open exchanges.
     */
    @AfterEach
    fun stop() = ntfy.stop(0)

    /**
     * server defaults to the local fake. Passing another URL sends this user's ntfy traffic
     * elsewhere, as the retry test does with a closed port.
     */
    inner class User(name: String, server: String = "http://localhost:${ntfy.address.port}") {
        val platform = DesktopPlatform(File(dir, name))
        val lock: AppLock
        val repo: Repository

        // Xyz.platform is set before AppLock and Repository are built. use() then fixes all three
        // globals before init and profile creation, so anything reading Xyz during setup sees this
        // user.
        init {
            Xyz.platform = platform
            lock = AppLock()
            repo = Repository(platform, lock)
            use()
            repo.init()
            repo.createProfile(name)
            repo.setSound(false)
            // ntfy is turned on against the given server, with a third argument built from the
            // user name so it differs per user.
            repo.applyChannelSettings("ntfy") { it.copy(ntfy = NtfyConfig(true, server, "t$name")) }
            // Enabling nostr as well gives every user two channels, which the first test expects
            // to see announced as ["nostr", "ntfy"].
            repo.setChannelEnabled("nostr", true)
        }

        // Points the globals at this user. Call it before any code that reads Xyz instead of this
        // user's repo.
        fun use() {
            Xyz.platform = platform; Xyz.lock = lock; Xyz.repo = repo
        }

        // This user's own address on a channel, or null. relay uses it both to find a fragment's
        // recipient and as the sender address.
        fun addr(channel: String) = repo.channels.myAddresses()[channel]
        val msgs get() = repo.state.value.messages
        // Message texts of one conversation with system entries dropped, so assertions compare
        // only what users wrote.
        fun chat(key: String) = repo.messagesFor(repo.state.value, key).filterNot { it.system }.map { it.text }
    }

    /** Lleva lo encolado de unos a otros hasta que nadie tiene nada que enviar. */
    private fun relay(vararg users: User) = runBlocking {
        // Stops after four rounds in a row move nothing (about 400 ms at 100 ms per round). The
        // quiet rounds give replies such as acks time to be queued.
        var idle = 0
        while (idle < 4) {
            delay(100)
            // For every user, each outbox fragment goes to the other user whose own address on
            // that channel equals the fragment's address. first throws if no user matches. The sum
            // counts how many fragments moved in this round.
            val moved = users.sumOf { u ->
                u.repo.state.value.outbox.onEach { f ->
                    val to = users.first { it !== u && it.addr(f.channel) == f.address }
                    // The receiver gets the channel, the sender's own address on it, and the text.
                    // !! requires the sender to have an address on that channel.
                    to.repo.onIncoming(f.channel, u.addr(f.channel)!!, f.text)
                    // Reports the fragment back to its sender as sent, with null as the second
                    // argument.
                    u.repo.fragmentSent(f, null)
                }.size
            }
            // Any movement resets the quiet count, so relay runs until everyone has been silent
            // for four rounds.
            idle = if (moved > 0) 0 else idle + 1
        }
    }

    /** Empareja en los dos sentidos; devuelve el id de [b] en los contactos de [a]. */
    private fun pair(a: User, b: User): String {
        // a adds b's code first and keeps the resulting contact id, then b adds a's code. relay
        // then carries whatever pairing queued, such as the channel notices checked in the first
        // test.
        val id = a.repo.addContact(b.repo.myPairingCode()).id
        b.repo.addContact(a.repo.myPairingCode())
        relay(a, b)
        return id
    }

    private fun until(what: String, cond: () -> Boolean) {
        // Polls every 50 ms. After 15 s, check throws IllegalStateException naming what never
        // happened.
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "no pasó: $what" }
            Thread.sleep(50)
        }
    }

    @Test
    fun `dos usuarios se emparejan y un texto va y vuelve con acuse`() {
        val a = User("ana"); val b = User("beto")
        // A malformed code and one's own code are both rejected with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { a.repo.addContact("PAIR1.basura") }
        assertFailsWith<IllegalArgumentException> { a.repo.addContact(a.repo.myPairingCode()) }
        val ab = pair(a, b)
        val contact = a.repo.state.value.contacts.single()
        assertEquals("beto", contact.name)
        assertEquals(b.repo.myFingerprint(), contact.fingerprint)
        assertEquals(b.addr("ntfy"), contact.channels["ntfy"])
        // Los avisos de canales cruzados: cada uno sabe los canales y capacidades del otro.
        assertEquals(listOf("nostr", "ntfy"), contact.peerChannels)
        // Pairing in both directions also tells b that a is ratchetCapable.
        assertTrue(b.repo.state.value.contacts.single().ratchetCapable)

        // a sends, b replies, and each step is relayed so that the acks travel back as well.
        a.repo.sendText(ab, "hola")
        relay(a, b)
        val ba = b.repo.state.value.contacts.single().id
        b.repo.sendText(ba, "qué tal")
        relay(a, b)
        assertEquals(listOf("hola", "qué tal"), a.chat(ab))
        assertEquals(listOf("hola", "qué tal"), b.chat(ba))
        // Each side has exactly one outgoing message, and both end as "entregado".
        for (u in listOf(a, b)) assertEquals("entregado", u.msgs.single { it.outgoing }.status)
        // One unread on a's side, where the only incoming message is b's reply.
        assertEquals(1, a.repo.unreadCount(a.repo.state.value, ab))
    }

    @Test
    fun `el banner sale solo si hay otro chat abierto y el chat no está silenciado`() {
        val a = User("ana"); val b = User("beto")
        val ab = pair(a, b)
        val ba = b.repo.state.value.contacts.single().id
        val got = mutableListOf<IncomingBanner>()
        // Collecting on Dispatchers.Unconfined appends each banner on the emitting thread as it
        // happens. The job is cancelled before got is checked.
        val job = CoroutineScope(Dispatchers.Unconfined).launch { b.repo.banners.collect { got += it } }
        // b is visible with this chat open, so "uno" gives no banner and no unread.
        b.repo.setAppVisible(true)
        b.repo.setOpenChat(ba)
        a.repo.sendText(ab, "uno")
        relay(a, b)
        assertEquals(0, b.repo.unreadCount(b.repo.state.value, ba))
        // With no chat open, "dos" produces the only banner.
        b.repo.setOpenChat(null)
        a.repo.sendText(ab, "dos")
        relay(a, b)
        // Muted with 0 as the second argument, "tres" raises no banner but still counts. Unread is
        // therefore 2: "dos" and "tres".
        b.repo.mute(ba, 0)
        a.repo.sendText(ab, "tres")
        relay(a, b)
        job.cancel()
        assertEquals(listOf("dos"), got.map { it.preview })
        assertEquals(2, b.repo.unreadCount(b.repo.state.value, ba))
        b.repo.unmute(ba)
        assertFalse(b.repo.isMuted(b.repo.state.value, ba))
    }

    @Test
    fun `un envío que falla sigue en la cola y espera para reintentar`() {
        val a = User("ana")
        // La dirección ntfy de beto apunta a un puerto cerrado.
        val b = User("beto", "http://localhost:${ServerSocket(0).use { it.localPort }}")
        // Pairing still works because relay never touches the network.
        val ab = pair(a, b)
        // With nostr off, a's single queued fragment goes over ntfy to the closed port.
        a.repo.setChannelEnabled("nostr", false)
        // Only the background loop really sends, so the failure comes from it and not from relay.
        a.repo.startBackground()
        try {
            a.repo.sendText(ab, "otra vez")
            until("primer fallo") { a.repo.state.value.outbox.any { it.attempts > 0 } }
            val f = a.repo.state.value.outbox.single()
            assertEquals("ntfy", f.channel)
            // After the first failure the fragment stays queued, and its next attempt is more than
            // a second away. The message keeps status "enviando".
            assertTrue(f.nextTry > System.currentTimeMillis() + 1_000)
            assertEquals("enviando", a.msgs.single { it.outgoing }.status)
        } finally {
            // Runs in finally so the background loop stops even when an assertion fails.
            a.repo.stopBackground()
        }
    }

    @Test
    fun `un mensaje de grupo llega a los dos miembros`() {
        val a = User("ana"); val b = User("beto"); val c = User("carla")
        val ab = pair(a, b)
        val ac = pair(a, c)
        // The group is built from a's two contact ids. The following relay carries the group to b
        // and c before anything is sent in it.
        val g = a.repo.createGroup("amigos", listOf(ab, ac))
        relay(a, b, c)
        a.repo.sendText(g.key, "hola a todos")
        relay(a, b, c)
        for (u in listOf(b, c)) {
            assertEquals("amigos", u.repo.groupOf(g.key)?.name)
            assertEquals(listOf("hola a todos"), u.chat(g.key))
        }
        val sent = a.msgs.single { it.outgoing }
        // ackedBy holds both members' contact ids, so each recipient acknowledged.
        assertEquals(setOf(ab, ac), sent.ackedBy.toSet())
        assertEquals("entregado", sent.status)
    }

    @Test
    fun `una foto llega y se abre`() {
        val a = User("ana"); val b = User("beto")
        val ab = pair(a, b)
        // Writes a 64×48 PNG for sending.
        val file = File(dir, "foto.png").also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", it) }
        // Media usa Xyz.platform: los dos guardan en la carpeta de beto.
        b.use()
        a.repo.sendPhoto(ab, FilePhoto(file), "mira")
        // Upload and queuing happen in the background, so this waits until fragments exist.
        until("foto subida") { a.repo.state.value.outbox.isNotEmpty() }
        val id = a.msgs.single { it.outgoing }.id
        // Lo que se abra después lo bajó y comprobó beto.
        Media.file(id).delete()
        relay(a, b)
        // b fetches the image in the background after the fragments arrive, hence the wait for
        // imageReady.
        until("foto bajada") { b.msgs.any { it.imageReady } }
        val got = b.msgs.single { it.image != null }
        assertEquals("mira", got.text)
        // Media.load decodes b's downloaded file with 256 as its size argument, and must return
        // non-null.
        assertNotNull(Media.load(got.id, got.image!!, 256))
        assertEquals("entregado", a.msgs.single { it.outgoing }.status)
    }

    @Test
    fun `el temporizador borra el mensaje al vencer`() {
        val a = User("ana"); val b = User("beto")
        val ab = pair(a, b)
        // The 60-second timer is a setting that relay delivers to b, as the next line checks.
        a.repo.setTimer(ab, 60)
        relay(a, b)
        assertEquals(60, b.repo.state.value.contacts.single().timerSec)
        a.repo.sendText(ab, "se borra")
        relay(a, b)
        for (u in listOf(a, b)) {
            // At the current time the message survives. At now + 61 s, past the 60 s timer, it is
            // removed on both sides.
            u.repo.expireDue()
            assertTrue(u.msgs.any { it.text == "se borra" })
            u.repo.expireDue(System.currentTimeMillis() + 61_000)
            assertTrue(u.msgs.none { it.text == "se borra" })
        }
    }

    @Test
    fun `los mensajes solo se leen con la bóveda abierta`() {
        val a = User("ana"); val b = User("beto")
        val ab = pair(a, b)
        val ba = b.repo.state.value.contacts.single().id
        // Switches the globals to b so that setPin and the locking below act on b's setup.
        b.use()
        runBlocking { b.lock.setPin("1234") }
        a.repo.sendText(ab, "antes")
        relay(a, b)
        b.lock.lockNow()
        // While locked, b's message list reads as empty even though "antes" was received earlier.
        assertTrue(b.msgs.isEmpty())
        a.repo.sendText(ab, "durante")
        relay(a, b)
        // "durante" arrives while b is locked and stays hidden. a sees it only as "enviado", not
        // "entregado", until b is unlocked.
        assertTrue(b.msgs.isEmpty())
        assertEquals("enviado", a.msgs.single { it.text == "durante" }.status)
        // En disco, ya sin la capa del sistema, nada se lee sin la clave de la bóveda.
        for (f in listOf("estado.json", "mensajes.bin", "bandeja.bin")) {
            // secureFile(...).read() gives raw bytes. Neither text may appear in any of the three
            // files.
            val plain = b.platform.secureFile(f).read()!!.decodeToString()
            assertFalse("antes" in plain || "durante" in plain, f)
        }
        assertEquals(UnlockResult.Ok, runBlocking { b.lock.tryPin("1234") })
        // After unlocking, both messages appear in order.
        assertEquals(listOf("antes", "durante"), b.chat(ba))
        // The acks that were held back travel now, so every message of a ends as "entregado".
        relay(a, b)
        assertTrue(a.msgs.all { it.status == "entregado" })
    }

    @Test
    fun `un fragmento repetido no añade nada`() {
        val a = User("ana"); val b = User("beto")
        val ab = pair(a, b)
        a.repo.sendText(ab, "una vez")
        // The fragments are copied before relay empties the outbox, so they can be replayed
        // afterwards.
        until("fragmentos") { a.repo.state.value.outbox.size >= 2 }
        val frags = a.repo.state.value.outbox
        relay(a, b)
        val before = b.msgs
        // Feeding the same fragments to b again must change nothing: the message list stays equal,
        // and b queues no new outbound fragment.
        runBlocking { frags.forEach { b.repo.onIncoming(it.channel, a.addr(it.channel)!!, it.text) } }
        assertEquals(before, b.msgs)
        assertTrue(b.repo.state.value.outbox.isEmpty())
    }

    @Test
    fun `emparejar otra vez usa los canales del código nuevo`() {
        val a = User("ana"); val b = User("beto")
        val ab = pair(a, b)
        // Los dos encienden Session después de emparejarse: el aviso anterior no lo incluye.
        a.repo.setChannelEnabled("session", true); b.repo.setChannelEnabled("session", true)
        // Adding b's fresh code again updates the existing contact. The new code includes the
        // session channel that the earlier notice lacked.
        a.repo.addContact(b.repo.myPairingCode())
        a.repo.sendText(ab, "por session")
        until("fragmentos") { a.repo.state.value.outbox.size >= 3 }
        // At least three fragments are queued, and one targets b's session address.
        assertTrue(a.repo.state.value.outbox.any { it.channel == "session" && it.address == b.addr("session") })
        relay(a, b)
        assertEquals(listOf("por session"), b.chat(b.repo.state.value.contacts.single().id))
    }
}
