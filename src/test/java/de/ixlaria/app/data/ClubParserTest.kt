/*
 * Checks ClubParser's news, press, match and stadium parsing against fixed HTML pages under
 * stubs/site. Each test parses one page and compares counts, fields and order with what that page
 * holds.
 */
package de.ixlaria.app.data

import java.io.File
import org.jsoup.Jsoup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class ClubParserTest {
    private fun page(path: String) = Jsoup.parse(File("stubs/site$path"), "UTF-8", "http://127.0.0.1$path")

    @Test fun newsMergedByUrl() {
        val news = ClubParser.news(page("/de/index.html"))
        // The start page must yield exactly three news items. The first carries kicker, category
        // and an ISO-8601 date with offset.
        assertEquals(3, news.size)
        val n = news[0]
        assertEquals("http://127.0.0.1/de/meldungen/wintertrainingslager", n.url)
        assertEquals(listOf("Vorbereitung", "Profis", "2026-12-15T11:00:00+01:00"), listOf(n.kicker, n.category, n.date))
    }

    @Test fun pressKeepsEachUrlUnderItsFirstDay() {
        val press = ClubParser.press(page("/de/presseschau-XMpb"))
        assertEquals(listOf("Union reist in den Süden", "Die Abwehr steht wieder", "Tausende singen in der Försterei"),
            press.map { it.title })
        // The second press item keeps the day heading and source it is listed under.
        assertEquals(listOf("Dienstag, 15.12.2026", "Spree-Kurier"), listOf(press[1].day, press[1].source))
    }

    @Test fun matchesDeduplicatedWithHalftime() {
        val m = ClubParser.matches(page("/de/fussball/profis-maenner/spielplan-maenner-5OQZ"))
        assertEquals(listOf("1. FC Union Berlin – SC Spreewald", "FC Havelland – 1. FC Union Berlin",
            "1. FC Union Berlin – TSV Müggelsee", "VfB Oderbruch – 1. FC Union Berlin"), m.map { it.label })
        // Halftime is kept in parentheses for the two played matches and is null for the two that
        // follow.
        assertEquals(listOf("(1:0)", "(0:0)", null, null), m.map { it.halftime })
        assertEquals(listOf("14. Spieltag", "2", "1"), listOf(m[0].round, m[0].homeGoals, m[0].awayGoals))
        assertEquals("http://127.0.0.1/de/matchcenter/101", m[0].url)
        // The third match counts as not played.
        assertFalse(m[2].played)
    }

    @Test fun stadiumSplitByHeadings() {
        val s = ClubParser.stadium(page("/de/stadion/an-der-alten-foersterei-uw2Y"))
        assertEquals(listOf("Stadion An der Alten Försterei", "Anreise", "Einlass"), s.map { it.heading })
        assertEquals(listOf("• S-Bahn bis Köpenick, dann zehn Minuten zu Fuß durch den Wald.",
            "• Tram bis Alte Försterei, Haltestelle direkt am Stadion."), s[1].lines)
        // Lines keep their order within a section; list items start with "• " and plain paragraphs
        // do not.
        assertEquals(listOf("Die Tore öffnen zwei Stunden vor dem Anpfiff.", "• Große Taschen bitte zu Hause lassen."), s[2].lines)
    }
}
