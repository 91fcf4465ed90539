/*
 * Feeds byte strings to Parser and reads the facade calls that RecordingFacade records, checking
 * text, colour, echo and tag handling. parse returns how many bytes it used. Bytes left over at
 * the end, such as an unfinished tag, a lone '&' or a cut UTF-8 sequence, are meant to be passed
 * again with the next read.
 */
package it.evdator.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ParserTest {
    private final RecordingFacade rec = new RecordingFacade();
    private final Parser parser = new Parser(rec.facade);

    private int feed(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        return parser.parse(b, b.length);
    }

    @Test
    void textRunsColoursEchoAndLiteralAmpersand() {
        // All 29 bytes are used: "\r\n" becomes "\n", "&&" a single '&', and &x/&X switch echo off
        // and on.
        assertEquals(29, feed("&YCiao&- a\r\nte && voi&xPass&X"));
        assertEquals("setColor[Y] writeText[Ciao] setColor[-] writeText[ a\nte & voi] "
                + "toggleEcho[false] writeText[Pass] toggleEcho[true]", rec.text());
        assertEquals("dataParsed[]", rec.calls.get(rec.calls.size() - 1));
    }

    @Test
    void tagsTakeTheirFieldsAndNestedTagsStayInside() {
        feed("&!desc\"Una &!link\"com:guarda,porta\" &Rrossa, poi\"&!cls\"\"&!status\"1,2,3,4,5,6\"fine");
        assertEquals("writeDescription[Una &!link\"com:guarda,porta\" &Rrossa, poi] clearScreen[] "
                + "setStatus[1, 2, 3, 4, 5, 6] writeText[fine]", rec.text());
    }

    @Test
    void fieldsSplitIntoWhatTheTagTakesTheLastKeepingCommas() {
        feed("&!mob\"416,2,3,CN,colpisci orco,l'orco, grosso\"&!module\"m,m.dat\"&!map\"1,255\"");
        assertEquals("writeMob[416, 2, 3, CN, colpisci orco, l'orco, grosso] module[m, m.dat] "
                + "setMapData[[1, -1]]", rec.text());
    }

    @Test
    void anUnfinishedTagOrTrailingAmpersandWaitsForTheNextRead() {
        // Only "ab " (3 bytes) is used and the open tag is kept back; likewise the trailing '&' of
        // "xy&".
        assertEquals(3, feed("ab &!title\"La pia"));
        assertEquals(2, feed("xy&"));
        byte[] rest = "&!title\"La piazza\"".getBytes(StandardCharsets.UTF_8);
        assertEquals(rest.length, parser.parse(rest, rest.length));
        assertEquals("writeText[ab ] writeText[xy] writeTitle[La piazza]", rec.text());
    }

    @Test
    void aPartialUtf8SequenceWaitsAndLatin1IsReadWhenTheServerHasNoUtf8() {
        byte[] b = "perché".getBytes(StandardCharsets.UTF_8);
        // "perché" is 7 bytes. With 6 given, é is cut, so only "perch" (5 bytes) is used.
        assertEquals(b.length - 2, parser.parse(b, b.length - 1));
        rec.utf8 = false;
        byte[] l = "città".getBytes(StandardCharsets.ISO_8859_1);
        parser.parse(l, l.length);
        assertEquals("writeText[perch] writeText[città]", rec.text());
    }

    @Test
    void malformedTagsAreSkippedAndParsingGoesOn() {
        // Parsing goes on after a tag it does not know, after tags with too few fields and after
        // an empty clock tag.
        feed("&!nessuno\"x\"a&!status\"1,2\"b&!clock\"\"c&!buttons\"uno\"d&!font\"fixed,bold,12\"e");
        assertEquals("writeText[a] writeText[b] writeText[c] writeText[d] "
                + "setFont[FIXED, BOLD, 12] writeText[e]", rec.text());
    }

    @Test
    void theWholeStringParserDropsAnUnfinishedTagAndDoesNotReportDataParsed() {
        // The String overload drops the unfinished tag and records no dataParsed.
        new Parser(rec.facade, false).parse("ok &!link\"com:x,y");
        assertEquals("[writeText[ok ]]", rec.calls.toString());
    }
}
