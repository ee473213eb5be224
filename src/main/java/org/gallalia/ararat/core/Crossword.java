/*
 * Immutable crossword model. Crossword.Builder gathers grid size, title, author and words, and
 * build() checks that every word lies inside the grid before making the Crossword, which copies
 * the words into an unmodifiable list. Words are made the same way through Word.Builder, which
 * upper-cases each letter and rejects directions other than ACROSS and DOWN. A Word keeps its
 * start square and direction and maps a position in the word to a grid row and column, and each of
 * its cells carries a solution letter and an attribute bitmask.
 */
package org.gallalia.ararat.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A crossword: its size, title and words. Built through {@link Builder}; Serializable so that it
 * can travel inside an Intent.
 */
public class Crossword implements Serializable {
    /**
     * Direction values that also serve as indexes into per-direction arrays and are flipped with 1
     * - direction in CrosswordView, so they must stay 0 and 1.
     */
    public static final int ACROSS = 0;
    public static final int DOWN = 1;

    private final int width;
    private final int height;
    private final String title;
    private final String author;
    private final List<Word> words;

    private Crossword(Builder builder) {
        width = builder.width;
        height = builder.height;
        title = builder.title;
        author = builder.author;
        // A copy, so words added to the builder afterwards do not change a built crossword.
        words = Collections.unmodifiableList(new ArrayList<>(builder.words));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public List<Word> getWords() {
        return words;
    }

    /**
     * Unset width and height stay 0, and then any word fails the fit check in build().
     */
    public static class Builder {
        private int width;
        private int height;
        private String title;
        private String author;
        private final List<Word> words = new ArrayList<>();

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder author(String author) {
            this.author = author;
            return this;
        }

        public Builder addWord(Word word) {
            words.add(word);
            return this;
        }

        /** Throws when a word does not fit in the grid. */
        public Crossword build() {
            for (Word word : words) {
                // The end square moves from the start only along the word's direction. Example: an
                // across word at row 3, column 12 with 4 cells ends at column 15; with a width of
                // 15 that column is out of range and build() throws.
                int lastRow = word.startRow + (word.direction == DOWN ? word.cells.size() - 1 : 0);
                int lastColumn = word.startColumn + (word.direction == ACROSS ? word.cells.size() - 1 : 0);
                // The first word that does not fit stops the build; words crossing or overlapping
                // each other are not compared.
                if (word.startRow < 0 || word.startColumn < 0 || lastRow >= height || lastColumn >= width) {
                    throw new IllegalStateException("Word " + word.number + " does not fit in the grid");
                }
            }
            return new Crossword(this);
        }
    }

    /** One square of a word: its solution letter and attributes (such as {@link #ATTR_CIRCLED}). */
    public static class Cell implements Serializable {
        /**
         * A bit in a cell's attributes; other bits are kept but not read here.
         */
        public static final int ATTR_CIRCLED = 1;

        private final char solution;
        private final int attributes;

        Cell(char solution, int attributes) {
            this.solution = solution;
            this.attributes = attributes;
        }

        public char getSolution() {
            return solution;
        }

        public boolean isCircled() {
            // Tests only this bit, so other bits set in attributes do not affect it.
            return (attributes & ATTR_CIRCLED) != 0;
        }
    }

    /**
     * One entry of the grid: its clue number, direction, start square, hint and ordered cells,
     * made through Word.Builder.
     */
    public static class Word implements Serializable {
        private final int number;
        private final int direction;
        private final int startRow;
        private final int startColumn;
        private final String hint;
        private final List<Cell> cells;

        private Word(Builder builder) {
            number = builder.number;
            direction = builder.direction;
            startRow = builder.startRow;
            startColumn = builder.startColumn;
            hint = builder.hint;
            // A copy, as in Crossword, so the builder can keep adding cells without changing this
            // word.
            cells = Collections.unmodifiableList(new ArrayList<>(builder.cells));
        }

        public int getNumber() {
            return number;
        }

        /** {@link Crossword#ACROSS} or {@link Crossword#DOWN}. */
        public int getDirection() {
            return direction;
        }

        public int getStartRow() {
            return startRow;
        }

        public int getStartColumn() {
            return startColumn;
        }

        public String getHint() {
            return hint;
        }

        /**
         * Counted from the cells, so the length always matches the letters.
         */
        public int getLength() {
            return cells.size();
        }

        public Cell getCell(int index) {
            return cells.get(index);
        }

        /**
         * The row moves with the position only for DOWN, and the index is not range-checked here.
         * Example: a down word starting at row 2 gives row 5 for index 3, while getColumn stays at
         * the start column.
         */
        public int getRow(int index) {
            return startRow + (direction == DOWN ? index : 0);
        }

        public int getColumn(int index) {
            return startColumn + (direction == ACROSS ? index : 0);
        }

        /** The word's letters in order. */
        public List<Character> getSolution() {
            // A new list on each call, so callers may change it without touching the word.
            List<Character> solution = new ArrayList<>(cells.size());
            for (Cell cell : cells) {
                solution.add(cell.solution);
            }
            return solution;
        }

        public static class Builder {
            private int number;
            private int direction;
            private int startRow;
            private int startColumn;
            private String hint;
            private final List<Cell> cells = new ArrayList<>();

            public Builder number(int number) {
                this.number = number;
                return this;
            }

            public Builder direction(int direction) {
                this.direction = direction;
                return this;
            }

            public Builder startRow(int startRow) {
                this.startRow = startRow;
                return this;
            }

            public Builder startColumn(int startColumn) {
                this.startColumn = startColumn;
                return this;
            }

            public Builder hint(String hint) {
                this.hint = hint;
                return this;
            }

            public Builder addCell(char solution, int attributes) {
                // Letters are stored upper-cased, so every comparison with a solution sees upper
                // case; attributes are kept as given.
                cells.add(new Cell(Character.toUpperCase(solution), attributes));
                return this;
            }

            public Word build() {
                // Only the direction is checked; number, start square and hint may be anything.
                if (direction != ACROSS && direction != DOWN) {
                    throw new IllegalStateException("Unknown direction " + direction);
                }
                return new Word(this);
            }
        }
    }
}
