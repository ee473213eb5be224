/*
 * Parses a WSJ puzzle JSON into a Crossword.Builder. The stream is read whole and decoded as
 * UTF-8; grid size, title and byline come from copy, clues are gathered into across and down maps
 * keyed by number, and the grid becomes a letter table and an attribute table. Word starts and
 * numbers are then worked out from the letter table rather than read from the file, and each word
 * is walked out from its start square and added with the clue of its number. Calling build() on
 * the builder is left to the caller.
 */
package org.gallalia.ararat.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.gallalia.ararat.core.Crossword;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a puzzle in the Wall Street Journal's JSON format: {"data": {"copy": {...}, "grid": [...]}}.
 * Word positions and numbers come from the grid, clues from copy.clues by number.
 */
public class WSJFormatter {

    /**
     * Any JSON error, such as a missing key or a "data" that is not an object, comes out as an
     * IOException; the stream is not closed here.
     */
    public void read(Crossword.Builder builder, InputStream inputStream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies chunk by chunk until read() gives no more bytes, -1 at the end of the stream.
        for (int n; (n = inputStream.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        try {
            read(builder, new JSONObject(bytes.toString(StandardCharsets.UTF_8.name())).getJSONObject("data"));
        } catch (JSONException e) {
            throw new IOException("Not a WSJ puzzle", e);
        }
    }

    private void read(Crossword.Builder builder, JSONObject data) throws JSONException {
        JSONObject copy = data.getJSONObject("copy");
        JSONObject gridSize = copy.getJSONObject("gridsize");
        // Sizes come as strings and are trimmed before parsing.
        int width = Integer.parseInt(gridSize.getString("cols").trim());
        int height = Integer.parseInt(gridSize.getString("rows").trim());
        // optString gives an empty string for a missing title or byline, so neither stops the
        // parse.
        builder.width(width).height(height).title(copy.optString("title")).author(copy.optString("byline"));

        Map<String, String> across = new HashMap<>();
        Map<String, String> down = new HashMap<>();
        JSONArray groups = copy.getJSONArray("clues");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            // A group titled "down" in any letter case fills the down map; every other title,
            // whatever it says, fills the across map.
            Map<String, String> target = "down".equalsIgnoreCase(group.getString("title").trim()) ? down : across;
            JSONArray clues = group.getJSONArray("clues");
            for (int j = 0; j < clues.length(); j++) {
                JSONObject clue = clues.getJSONObject(j);
                // Keyed by the trimmed number text so that String.valueOf(number) finds it later;
                // a repeated number keeps the last clue.
                target.put(clue.getString("number").trim(), clue.getString("clue"));
            }
        }

        JSONArray rows = data.getJSONArray("grid");
        // A square left at char 0 is a block; from here on, blocks and letters are told apart only
        // by this value.
        char[][] letters = new char[height][width];
        int[][] attributes = new int[height][width];
        for (int row = 0; row < height; row++) {
            JSONArray cells = rows.getJSONArray(row);
            for (int column = 0; column < width; column++) {
                JSONObject cell = cells.getJSONObject(column);
                // A cell with a non-empty "Blank" value is a block and keeps the zero letter and
                // no attributes.
                if (!cell.optString("Blank").isEmpty()) {
                    continue;
                }
                // Only the first character of "Letter" is kept, one per square.
                letters[row][column] = cell.getString("Letter").charAt(0);
                JSONObject style = cell.optJSONObject("style");
                // A missing style or any other shape leaves the attribute at 0.
                if (style != null && "circle".equals(style.optString("shapebg"))) {
                    attributes[row][column] = Crossword.Cell.ATTR_CIRCLED;
                }
            }
        }

        // Numbers are handed out in reading order, row by row and left to right, one per square
        // that starts at least one word.
        int number = 0;
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                if (letters[row][column] == 0) {
                    continue;
                }
                // A square starts an across word when nothing lies to its left and a letter lies
                // to its right, so a single square between blocks starts nothing. Example: in a
                // top row of two letters followed by a block, column 0 starts an across word and
                // column 1 does not.
                boolean startsAcross = (column == 0 || letters[row][column - 1] == 0)
                        && column + 1 < width && letters[row][column + 1] != 0;
                boolean startsDown = (row == 0 || letters[row - 1][column] == 0)
                        && row + 1 < height && letters[row + 1][column] != 0;
                // Squares that start neither way get no number, so the numbers stay consecutive.
                if (!startsAcross && !startsDown) {
                    continue;
                }
                // An across and a down word starting on the same square share this number.
                number++;
                if (startsAcross) {
                    builder.addWord(word(letters, attributes, row, column, Crossword.ACROSS, number, across));
                }
                if (startsDown) {
                    builder.addWord(word(letters, attributes, row, column, Crossword.DOWN, number, down));
                }
            }
        }
    }

    /**
     * Walks from the start square in the given direction until the grid edge or a block, adding
     * one cell per letter with its attributes.
     */
    private Crossword.Word word(char[][] letters, int[][] attributes, int row, int column, int direction,
                                int number, Map<String, String> clues) {
        // A number with no clue in the map gets a null hint.
        Crossword.Word.Builder word = new Crossword.Word.Builder()
                .number(number).direction(direction).startRow(row).startColumn(column)
                .hint(clues.get(String.valueOf(number)));
        while (row < letters.length && column < letters[row].length && letters[row][column] != 0) {
            word.addCell(letters[row][column], attributes[row][column]);
            if (direction == Crossword.ACROSS) {
                column++;
            } else {
                row++;
            }
        }
        // build() checks only the direction, which here is always ACROSS or DOWN.
        return word.build();
    }
}
