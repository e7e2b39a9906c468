/*
 * Turns parsed HTML pages into lists of news, press, match and stadium records using CSS
 * selectors, with one function per page layout. The functions share no state, and each call builds
 * its own duplicate checks. Results keep document order. Where duplicates are dropped or merged,
 * the first occurrence wins.
 */
package de.ixlaria.app.data

import org.jsoup.nodes.Document

/**
 * Liest News, Pressespiegel, Spiele und Stadion-Infos aus den Seitendokumenten des Vereins.
 */
object ClubParser {

    /* News: <article>… <time datetime> … <span>Kategorie</span> <h3>Kicker:</h3> <h2><a href=".../meldungen/…">Titel</a></h2> IMG</article> */
    fun news(doc: Document): List<NewsItem> = doc.select("article").mapNotNull { art ->
        val a = art.selectFirst("h2 a[href*=/meldungen/]")
            ?: art.selectFirst("a[href*=/meldungen/]") ?: return@mapNotNull null
        // absUrl returns an empty string when the link cannot be resolved, so such articles are
        // skipped, as are articles whose link text is blank.
        val url = a.absUrl("href").ifBlank { return@mapNotNull null }
        val time = art.selectFirst("time[datetime]")
        // Category is the last span among the children of the time element's parent. Kicker loses
        // trailing colons, so "Pokal:" becomes "Pokal".
        NewsItem(
            title = a.text().trim().ifBlank { return@mapNotNull null },
            kicker = art.selectFirst("h3")?.text()?.trim()?.trimEnd(':')?.ifBlank { null },
            category = time?.parent()?.children()?.lastOrNull { it.tagName() == "span" }
                ?.text()?.ifBlank { null },
            date = time?.attr("datetime"),
            url = url,
            imageUrl = art.selectFirst("img[src]")?.absUrl("src")?.ifBlank { null },
        )
    }
    // Einträge mit derselben URL zusammenführen; fehlende Felder werden
    // aus den weiteren Einträgen ergänzt.
        .groupBy { it.url }
        .values.map { v ->
            v.reduce { a, b ->
                a.copy(
                    kicker = a.kicker ?: b.kicker,
                    category = a.category ?: b.category,
                    date = a.date ?: b.date,
                    imageUrl = a.imageUrl ?: b.imageUrl,
                )
            }
        }

    /* Presse: <li><header><h2>Datum</h2></header> … <article><span>Quelle</span><a href>Titel</a></article></li> */
    fun press(doc: Document): List<PressItem> {
        // seen holds absolute URLs, so an article listed under two days keeps only its first day.
        val out = ArrayList<PressItem>(); val seen = HashSet<String>()
        doc.select("li:has(> header h2)").forEach { group ->
            val day = group.selectFirst("> header h2")?.text()?.trim().orEmpty()
            group.select("article").forEach { art ->
                val a = art.selectFirst("a[href]") ?: return@forEach
                val url = a.absUrl("href").ifBlank { return@forEach }
                // HashSet.add returns false for a URL already seen, which skips the entry.
                if (seen.add(url)) out.add(
                    PressItem(
                        day = day,
                        source = art.selectFirst("> span")?.text()?.trim().orEmpty(),
                        title = a.text().trim(),
                        url = url,
                    )
                )
            }
        }
        return out
    }

    /* Spiele: <div id="match-…">…<a href=".../matchcenter">…<time datetime>… IMG[title=Heim] · <span data-text> · IMG[Gast] … <div>( …:… )</div>… */
    fun matches(doc: Document): List<MatchItem> =
        doc.select("div[id^=match-]").mapNotNull { m ->
            val teams = m.select("img[title]").map { it.attr("title").trim() }.filter { it.isNotBlank() }
            // At least two titled images are needed: the first is home and the last is away, so
            // any images in between are ignored.
            if (teams.size < 2) return@mapNotNull null
            // The first data-text span gives home goals and the second gives away goals. Blank or
            // missing values become null, as for unplayed games.
            val goals = m.select("span[data-text]").map { it.text().trim() }
            // Halftime comes from a div with exactly five children wrapped in "(" and ")". All
            // spaces are stripped, so "( 1 : 0 )" becomes "(1:0)".
            val ht = m.select("div").firstOrNull { it.children().size == 5 && it.child(0).text() == "(" && it.child(4).text() == ")" }
                ?.text()?.replace(" ", "")
            // Afterwards distinctBy keeps the first match per date, home and away. A missing date
            // enters the key as "null".
            MatchItem(
                home = teams.first(),
                away = teams.last(),
                homeGoals = goals.getOrNull(0)?.ifBlank { null },
                awayGoals = goals.getOrNull(1)?.ifBlank { null },
                halftime = ht,
                date = m.selectFirst("time[datetime]")?.attr("datetime"),
                round = m.selectFirst("span")?.text()?.trim().orEmpty(),
                url = m.selectFirst("a[href*=matchcenter]")?.absUrl("href")?.ifBlank { null },
            )
        }.distinctBy { "${it.date}|${it.home}|${it.away}" }

    /* Stadion: Seiteninhalt in Blöcke nach Überschrift gliedern */
    fun stadium(doc: Document): List<StadiumSection> {
        // Falls back to the whole body when the page has no main element.
        val main = doc.selectFirst("main") ?: doc.body()
        val sections = ArrayList<StadiumSection>(); val seen = HashSet<String>()
        // lines is replaced, not cleared, because the previous list now belongs to an added
        // section.
        var heading: String? = null; var lines = ArrayList<String>()
        for (el in main.select("h1, h2, h3, p, li")) {
            // Texts shorter than three characters, such as stray symbols, are ignored.
            val text = el.text().trim(); if (text.length < 3) continue
            when (el.tagName()) {
                "h1", "h2", "h3" -> {
                    // A heading with no collected lines adds no section, so of consecutive
                    // headings only the last one heads the text that follows.
                    if (lines.isNotEmpty()) sections.add(StadiumSection(heading, lines))
                    heading = text; lines = ArrayList()
                }
                "li" -> if (el.selectFirst("p, ul, h2, h3, a") == null && text.length >= 25 && seen.add(text))
                    lines.add("• $text")
                else -> if (seen.add(text)) lines.add(text)
            }
        }
        // Flushes the final block, which no later heading would close.
        if (lines.isNotEmpty()) sections.add(StadiumSection(heading, lines))
        // Lines before the first heading have a null heading and are dropped. At most 25 sections
        // are returned.
        return sections.filter { it.heading != null }.take(25)
    }
}
