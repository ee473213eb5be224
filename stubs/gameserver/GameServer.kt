// Stand-in for the game server (RestProvider's endpoints), which cannot be had here. It serves a few
// made-up puzzles (V3 word lists, and one as WSJ puzzle text) published in the last days, and answers
// from what the app sends: a session from the login token, the progress it uploads, the privacy flag,
// and stats and leaderboard computed from those; every player's picture is one plain disc. Runs on
// loopback: GameServer().start() or main().
package gameserver

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.TemporalAdjusters
import javax.imageio.ImageIO

class GameServer(port: Int = 0) {
    private class Puzzle(val id: String, val type: String, val title: String, val price: Int, val points: Int,
                         val daysAgo: Long, val grid: List<String>, val clues: Map<String, String>, val wsj: Boolean)

    private class Session(val name: String, var private: Boolean = false, val progress: MutableMap<String, JsonObject> = mutableMapOf())

    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val sessions = mutableMapOf<String, Session>()
    private val today = LocalDate.now(ZoneOffset.UTC)

    private val square = listOf("CARD", "AREA", "REAR", "DART")
    private val squareClues = mapOf("1A" to "Playing ___", "5A" to "Region", "6A" to "Back", "7A" to "Throw at a board",
        "1D" to "Deck member", "2D" to "Zone", "3D" to "Rear", "4D" to "Small arrow")
    private val puzzles = listOf(
        Puzzle("quick-1", "QUICK", "Quick Cat", 0, 100, 1, listOf("CAT", "ARE", "TEN"),
            mapOf("1A" to "Pet that purrs", "4A" to "Exist", "5A" to "Nine plus one",
                "1D" to "Feline", "2D" to "Plural of is", "3D" to "Number of fingers"), false),
        Puzzle("quick-2", "QUICK", "Quick Card", 2, 100, 2, square, squareClues, false),
        Puzzle("classic-1", "CLASSIC", "Classic Heart", 0, 500, 1, listOf("HEART", "E#N#O", "ANGER", "R#E#C", "TORCH"),
            mapOf("1A" to "Organ that pumps", "4A" to "Rage", "5A" to "Flaming stick",
                "1D" to "Centre of feeling", "2D" to "Wrath", "3D" to "Light to carry"), true),
        Puzzle("cryptic-1", "CRYPTIC", "Cryptic Card", 3, 1500, 3, square, squareClues, false)
    )

    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                reply(exchange, 500, null)
            }
        }
    }

    fun start(): GameServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = if (exchange.requestMethod == "POST") gson.fromJson(exchange.requestBody.reader(), JsonObject::class.java) else null
        synchronized(this) {
            when (exchange.requestURI.path) {
                "/api/v3/crossword", "/api/crossword/v2" -> reply(exchange, 200, crosswords(query))
                "/avatar.png" -> send(exchange, 200, avatar, "image/png")
                "/api/login" -> login(exchange, body!!.get("serverAuthToken")?.asString.orEmpty())
                "/api/progress" -> withSession(exchange, query["sessionId"]) { session ->
                    val ids = puzzles.filter { it.type == query["type"] }.map { it.id }
                    JsonObject().apply { add("crosswordProgress", gson.toJsonTree(session.progress.filterKeys { it in ids }.values)) }
                }
                "/api/progress-update" -> withSession(exchange, body!!.get("sessionId")?.asString) { session ->
                    body.getAsJsonArray("crosswordProgress").map { it.asJsonObject }
                        .forEach { session.progress[it.get("id").asString] = it }
                    null
                }
                "/api/set-private" -> withSession(exchange, body!!.get("sessionId")?.asString) { session ->
                    session.private = body.get("isPrivate").asBoolean
                    null
                }
                "/api/stats" -> withSession(exchange, query["sessionId"]) { stats(it) }
                "/api/leaderboard" -> withSession(exchange, query["sessionId"]) { _ ->
                    gson.toJsonTree(sessions.values.filter { !it.private }.map { entry(it) })
                }
                else -> reply(exchange, 404, null)
            }
        }
    }

    private fun crosswords(query: Map<String, String>): JsonElement {
        val from = LocalDate.parse(query["fromDate"]).atStartOfDay().toEpochSecond(ZoneOffset.UTC)
        val to = LocalDate.parse(query["toDate"]).plusDays(1).atStartOfDay().toEpochSecond(ZoneOffset.UTC)
        return JsonArray().apply {
            puzzles.filter { it.type == query["type"] && published(it) in from until to }.forEach { add(dto(it)) }
        }
    }

    private fun published(puzzle: Puzzle) = today.minusDays(puzzle.daysAgo).atStartOfDay().toEpochSecond(ZoneOffset.UTC)

    private fun dto(puzzle: Puzzle) = JsonObject().apply {
        addProperty("id", puzzle.id)
        addProperty("crossword", if (puzzle.wsj) wsjText(puzzle) else null)
        addProperty("price", puzzle.price)
        addProperty("points", puzzle.points)
        addProperty("published", published(puzzle))
        addProperty("status", "ACTIVE")
        addProperty("version", 1)
        addProperty("title", puzzle.title)
        addProperty("size", puzzle.grid.size)
        add("words", JsonArray().apply {
            words(puzzle).forEach { (number, direction, row, col, answer) ->
                add(JsonObject().apply {
                    addProperty("row", row); addProperty("col", col); addProperty("len", answer.length)
                    addProperty("dir", direction); addProperty("ans", answer)
                    addProperty("clue", puzzle.clues["$number${if (direction == 0) "A" else "D"}"])
                    addProperty("count", answer.length.toString())
                })
            }
        })
    }

    private data class Word(val number: Int, val direction: Int, val row: Int, val col: Int, val answer: String)

    /** The grid's words, numbered in reading order; '#' is a block. */
    private fun words(puzzle: Puzzle): List<Word> {
        val grid = puzzle.grid
        fun open(row: Int, col: Int) = row in grid.indices && col in grid[row].indices && grid[row][col] != '#'
        val words = mutableListOf<Word>()
        var number = 0
        for (row in grid.indices) for (col in grid[row].indices) {
            if (!open(row, col)) continue
            val across = !open(row, col - 1) && open(row, col + 1)
            val down = !open(row - 1, col) && open(row + 1, col)
            if (!across && !down) continue
            number++
            if (across) words += Word(number, 0, row, col, grid[row].substring(col).substringBefore('#'))
            if (down) words += Word(number, 1, row, col, grid.drop(row).map { it[col] }.joinToString("").substringBefore('#'))
        }
        return words
    }

    private fun wsjText(puzzle: Puzzle): String {
        val words = words(puzzle)
        val copy = JsonObject().apply {
            addProperty("title", puzzle.title)
            addProperty("byline", "Stand-in Setter")
            addProperty("publisher", "Stand-in")
            add("gridsize", JsonObject().apply {
                addProperty("cols", puzzle.grid[0].length.toString()); addProperty("rows", puzzle.grid.size.toString())
            })
            add("clues", JsonArray().apply {
                listOf("Across" to 0, "Down" to 1).forEach { (title, direction) ->
                    add(JsonObject().apply {
                        addProperty("title", title)
                        add("clues", JsonArray().apply {
                            words.filter { it.direction == direction }.forEach {
                                add(JsonObject().apply {
                                    addProperty("number", it.number.toString())
                                    addProperty("clue", puzzle.clues["${it.number}${title[0]}"])
                                    addProperty("length", it.answer.length)
                                })
                            }
                        })
                    })
                }
            })
        }
        val grid = JsonArray().apply {
            puzzle.grid.forEach { line ->
                add(JsonArray().apply {
                    line.forEach { c ->
                        add(JsonObject().apply {
                            addProperty("Blank", if (c == '#') "blank" else "")
                            addProperty("Letter", if (c == '#') "" else c.toString())
                        })
                    }
                })
            }
        }
        return gson.toJson(JsonObject().apply { add("data", JsonObject().apply { add("copy", copy); add("grid", grid) }) })
    }

    private fun login(exchange: HttpExchange, token: String) {
        if (token.isBlank()) return reply(exchange, 403, null)
        val sessionId = "session-$token"
        val session = sessions.getOrPut(sessionId) { Session("Player ${token.take(8)}") }
        reply(exchange, 200, JsonObject().apply {
            addProperty("sessionId", sessionId)
            addProperty("displayName", session.name)
            addProperty("avatarImageUrl", "$url/avatar.png")
            addProperty("points", score(session).toString())
        })
    }

    private fun withSession(exchange: HttpExchange, sessionId: String?, answer: (Session) -> JsonElement?) {
        val session = sessions[sessionId] ?: return reply(exchange, 401, null)
        reply(exchange, 200, answer(session))
    }

    private fun solved(session: Session) = session.progress.values.mapNotNull { progress ->
        val state = progress.getAsJsonObject("crosswordState") ?: return@mapNotNull null
        val count = state.get("squareCount").asInt
        val right = state.get("squaresSolved").asInt + state.get("squaresCheated").asInt
        puzzles.find { it.id == progress.get("id").asString }?.takeIf { count > 0 && right == count }
    }

    private fun score(session: Session) = solved(session).sumOf { it.points }

    private fun rank(session: Session) =
        sessions.values.filter { !it.private }.sortedByDescending { score(it) }.indexOf(session) + 1

    private fun entry(session: Session) = JsonObject().apply {
        addProperty("playerName", session.name)
        addProperty("avatarUrl", "$url/avatar.png")
        addProperty("rank", rank(session))
        addProperty("rankDelta", 0)
        addProperty("overallScore", score(session))
        addProperty("rollingScore", score(session))
    }

    private fun stats(session: Session): JsonElement {
        val counts = JsonObject().apply {
            listOf("quick", "classic", "cryptic").forEach { type ->
                addProperty(type, solved(session).count { it.type.equals(type, ignoreCase = true) })
            }
        }
        val week = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString()
        return JsonObject().apply {
            add("playerDetails", entry(session).apply { addProperty("isPrivate", session.private) })
            add("overallCount", counts)
            add("rollingCount", counts)
            add("scoreHistory", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("weekBeginning", week)
                    addProperty("userScore", score(session))
                    addProperty("averageScore", sessions.values.map { score(it) }.average())
                })
            })
        }
    }

    /** Every player's picture: one plain disc in the app's accent colour, drawn once. */
    private val avatar: ByteArray by lazy {
        val image = BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB)
        image.createGraphics().apply { color = Color(0xFFA000); fillOval(0, 0, 96, 96); dispose() }
        ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun reply(exchange: HttpExchange, code: Int, body: JsonElement?) =
        send(exchange, code, body?.let { gson.toJson(it).toByteArray() } ?: ByteArray(0), "application/json")

    private fun send(exchange: HttpExchange, code: Int, bytes: ByteArray, contentType: String) {
        exchange.responseHeaders.add("Content-Type", contentType)
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

fun main(args: Array<String>) {
    val server = GameServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("Game server stand-in on ${server.url}")
}
