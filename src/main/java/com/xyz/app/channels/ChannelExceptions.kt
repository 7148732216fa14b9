package com.xyz.app.channels

// Respuesta no correcta de cada API: el código HTTP y el cuerpo tal cual.
class BlueskyException(val code: Int, val body: String) : Exception("Bluesky HTTP $code: ${body.take(150)}")
class DiscordException(val code: Int, val body: String) : Exception("Discord HTTP $code: ${body.take(150)}")
class MastodonException(val code: Int, val body: String) : Exception("Mastodon HTTP $code: ${body.take(150)}")
class MatrixException(val code: Int, val body: String) : Exception("Matrix HTTP $code: ${body.take(150)}")
