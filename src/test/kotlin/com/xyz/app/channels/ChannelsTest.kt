/*
 * Runs integration tests for the channel adapters. start gives each user a fresh storage directory
 * and Repository, builds the single adapter from that user's AppState, launches its run loop on
 * the shared scope and waits for CONNECTED. The receiving user is started first so its myAddress
 * is known before the sender addresses it. Separate tests check that the Discord adapter skips
 * messages for other targets, that the Telegram adapter learns and saves its chat, and that
 * NtfyAdapter waits after a server error and resumes from the saved id.
 */
package com.xyz.app.channels

import com.sun.net.httpserver.HttpServer
import com.xyz.app.data.AppState
import com.xyz.app.data.BlueskyConfig
import com.xyz.app.data.DiscordConfig
import com.xyz.app.data.EmailConfig
import com.xyz.app.data.GitHubConfig
import com.xyz.app.data.MastodonConfig
import com.xyz.app.data.MatrixConfig
import com.xyz.app.data.NostrConfig
import com.xyz.app.data.NtfyConfig
import com.xyz.app.data.Repository
import com.xyz.app.data.SessionConfig
import com.xyz.app.data.SupabaseConfig
import com.xyz.app.data.TelegramBotConfig
import com.xyz.app.data.XmppConfig
import com.xyz.app.data.b64e
import com.xyz.app.platform.DesktopPlatform
import com.xyz.app.platform.Xyz
import com.xyz.app.security.AppLock
import com.xyz.channels.ChannelAdapter
import com.xyz.channels.ChannelStatus
import java.io.File
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicReference
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.Arguments
import org.junit.jupiter.params.provider.MethodSource

/**
 * Cada canal, construido por ChannelManager a partir de un AppState con solo ese canal, lleva un
 * fragmento del usuario A al B a través de los sustitutos de stubs/ (stubs/start.sh).
 */
class ChannelsTest {
    @TempDir
    lateinit var dir: File

    /**
     * SupervisorJob keeps a failing adapter from cancelling the others in the scope, and
     * Dispatchers.IO runs their blocking network work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Se espera a que los adaptadores paren: si no, aún escriben en el directorio que se borra.
    @AfterEach
    fun stop() {
        // Waits at most 5 s; if adapters are still running then, withTimeoutOrNull returns null
        // and teardown goes on without failing.
        runBlocking { withTimeoutOrNull(5_000) { scope.coroutineContext.job.cancelAndJoin() } }
    }

    /** El adaptador que construye el ChannelManager del usuario, en marcha y conectado. */
    private suspend fun start(st: AppState, got: Channel<String>? = null): Pair<ChannelAdapter, Repository> {
        // A random subdirectory per call keeps A's and B's storage apart inside the same temp dir.
        val platform = DesktopPlatform(File(dir, UUID.randomUUID().toString()).apply { mkdirs() })
        // Xyz.platform is one global value, so the second start call replaces the platform set by
        // the first.
        Xyz.platform = platform
        val repo = Repository(platform, AppLock())
        repo.update { st }
        repo.channels.rebuild(st)
        // single() throws unless the AppState enables exactly one channel.
        val a = repo.channels.adapters.value.single()
        // The sender address is ignored, and without got the received text is dropped.
        scope.launch { a.run { _, text -> got?.send(text) } }
        // An ERROR status does not end this wait; the test then fails after the 30 s timeout.
        withTimeout(30_000) { a.status.first { it.state == ChannelStatus.State.CONNECTED } }
        return a to repo
    }

    /** Espera hasta recibir [text], saltando lo que quede de otras pasadas en los sustitutos. */
    private suspend fun Channel<String>.expect(text: String) =
        withTimeout(40_000) { while (text !in receive()) Unit }

    @ParameterizedTest(name = "{0}")
    @MethodSource("cases")
    fun `un fragmento va de A a B`(id: String, a: AppState, b: AppState) = runBlocking {
        // Unlimited capacity, so the adapter's send into it never suspends.
        val got = Channel<String>(Channel.UNLIMITED)
        val (cb, _) = start(b, got)
        val (ca, _) = start(a)
        // 900 caracteres: Mastodon lo parte en tres estados que B vuelve a unir.
        val text = frag(900)
        ca.send(cb.myAddress, text)
        got.expect(text)
    }

    @Test
    fun `discord solo toma lo que menciona a su bot`() = runBlocking {
        // An 18-digit channel id: "1" followed by 17 random digits, so it never starts with 0.
        val chan = "1" + (1..17).map { rnd.nextInt(10) }.joinToString("")
        val got = Channel<String>(Channel.UNLIMITED)
        val (cb, _) = start(AppState(discord = DiscordConfig("b$r", chan)), got)
        val (ca, _) = start(AppState(discord = DiscordConfig("a$r", chan)))
        val other = frag(40)
        val mine = frag(40)
        // Sent first, to another target in the same channel.
        ca.send("$chan/100000000000000001", other)
        ca.send(cb.myAddress, mine)
        // Los mensajes se leen en orden: si el primero que llega es el suyo, el otro se saltó.
        assertTrue(mine in withTimeout(30_000) { got.receive() })
    }

    @Test
    fun `telegram aprende el canal de la primera publicación y lo guarda`() = runBlocking {
        val chat = "-100" + (1..10).map { rnd.nextInt(10) }.joinToString("")
        // Ten random digits with leading zeros stripped, or "7" if all were zero. A's token puts a
        // 1 in front, so the two bots get different ids.
        val bot = (1..10).map { rnd.nextInt(10) }.joinToString("").trimStart('0').ifEmpty { "7" }
        val got = Channel<String>(Channel.UNLIMITED)
        val (cb, repo) = start(AppState(telegramBot = TelegramBotConfig("$bot:b")), got)
        val (ca, _) = start(AppState(telegramBot = TelegramBotConfig("1$bot:a", chat)))
        // B has no chat configured, so its address stays empty until the first post arrives.
        assertEquals("", cb.myAddress)
        val text = frag(40)
        ca.send("$chat/$bot", text)
        got.expect(text)
        assertEquals("$chat/$bot", cb.myAddress)
        assertEquals(chat, repo.state.value.telegramBot.chatId)
        // El offset se guarda tras entregar el lote.
        withTimeout(5_000) { while (repo.state.value.telegramBot.offset == 0L) delay(50) }
    }

    @Test
    fun `ntfy espera tras un fallo y reanuda desde el último id guardado`() = runBlocking {
        val queries = LinkedBlockingQueue<String>()
        val text = frag(40)
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/t/json") { ex ->
                queries.add(ex.requestURI.query)
                // queries.size is 1 only for the first request, which gets a 500 with no body;
                // every later request gets the message.
                if (queries.size == 1) { ex.sendResponseHeaders(500, -1); ex.close() }
                else {
                    // Como ntfy, la respuesta queda abierta tras el mensaje.
                    ex.sendResponseHeaders(200, 0)
                    ex.responseBody.write("{\"id\":\"m1\",\"event\":\"message\",\"message\":\"$text\"}\n".toByteArray())
                    ex.responseBody.flush()
                }
            }
            start()
        }
        try {
            val saved = AtomicReference<NtfyConfig>()
            val got = Channel<String>(Channel.UNLIMITED)
            // Taken before the adapter starts, so the elapsed time covers the failed request and
            // the wait after it.
            val t0 = System.currentTimeMillis()
            // The second argument receives each saved config, and the latest one is kept for the
            // restart below.
            scope.launch { NtfyAdapter(NtfyConfig(true, "http://localhost:${server.address.port}", "t")) { saved.set(it) }.run { _, t -> got.send(t) } }
            got.expect(text)
            assertTrue(System.currentTimeMillis() - t0 >= 5_000, "sin la espera de 5 s tras el fallo")
            // El id se guarda tras entregar el mensaje.
            withTimeout(5_000) { while (saved.get()?.since != "m1") delay(20) }
            // A new adapter built from the saved config must ask for since=m1 in its query.
            scope.launch { NtfyAdapter(saved.get()) {}.run { _, _ -> } }
            withTimeout(10_000) { while (queries.lastOrNull() != "since=m1") delay(50) }
        } finally {
            server.stop(0)
        }
    }

    companion object {
        private val rnd = SecureRandom()
        /**
         * Suffix shared by every test in the run, so names and topics differ from earlier runs
         * against the same stubs.
         */
        private val r = UUID.randomUUID().toString().take(8)
        private fun key() = b64e(ByteArray(32).also { rnd.nextBytes(it) })
        /**
         * n*3/4 random bytes give n base64url characters without padding: 900 gives 675 bytes and
         * 900 characters, and 40 gives 30 bytes and 40 characters.
         */
        private fun frag(n: Int) = "XYZ1." + ByteArray(n * 3 / 4).also { rnd.nextBytes(it) }
            .let { java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

        /**
         * Each lambda is called twice, once with "a" and once with "b". session and nostr ignore u
         * but get a new key on each call, and supabase gives both users the same config.
         */
        @JvmStatic
        fun cases(): List<Arguments> = listOf(
            "session" to { u: String -> AppState(session = SessionConfig(true, key())) },
            "ntfy" to { u -> AppState(ntfy = NtfyConfig(true, topic = "$u$r")) },
            "nostr" to { u -> AppState(nostr = NostrConfig(true, key())) },
            "xmpp" to { u -> AppState(xmpp = XmppConfig("$u@localhost", "xyz", "localhost")) },
            "matrix" to { u -> AppState(matrix = MatrixConfig("https://matrix.org", "@$u$r:matrix.org", "x")) },
            "email" to { u -> AppState(email = EmailConfig("$u$r@localhost", "$u$r@localhost", "localhost", 3143, "localhost", 3025, tls = false)) },
            "bluesky" to { u -> AppState(bluesky = BlueskyConfig("$u$r.bsky.social", "x")) },
            "mastodon" to { u -> AppState(mastodon = MastodonConfig("mastodon.social", "$u$r")) },
            "discord" to { u -> AppState(discord = DiscordConfig("$u$r", "123456789012345678")) },
            "github" to { u -> AppState(github = GitHubConfig("$u$r", "xyz/r$r")) },
            "supabase" to { u -> AppState(supabase = SupabaseConfig("https://xyz.supabase.co", "anon")) },
        ).map { (id, st) -> Arguments.of(id, st("a"), st("b")) }
    }
}
