package org.gallalia.ararat.core;

import java.io.Serializable;

/**
 * A snapshot of a game: the letters entered (row by row, a space where none), which squares were
 * revealed, the play time and the counts taken when the snapshot was made. Plain fields, so that
 * Java serialization, Paper (Kryo) and Gson all keep it whole.
 */
public class CrosswordState implements Serializable {
    /**
     * letters and cheated are row-major: square (row, column) sits at row * width + column, so (2,
     * 3) in a 15-wide grid is index 33.
     */
    private int width;
    private int height;
    private String letters;
    private boolean[] cheated;
    private long playTimeMillis;
    private int squareCount;
    private int squaresSolved;
    private int squaresCheated;
    private int squaresWrong;

    public CrosswordState() {
    }

    /**
     * letters must hold width * height chars; the array is kept as given, not copied.
     */
    public CrosswordState(int width, int height, String letters, boolean[] cheated, int squareCount,
                          int squaresSolved, int squaresCheated, int squaresWrong) {
        this.width = width;
        this.height = height;
        this.letters = letters;
        this.cheated = cheated;
        this.squareCount = squareCount;
        this.squaresSolved = squaresSolved;
        this.squaresCheated = squaresCheated;
        this.squaresWrong = squaresWrong;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The letter entered at row and column, or a space. */
    public char getLetter(int row, int column) {
        return letters.charAt(row * width + column);
    }

    public boolean isCheated(int row, int column) {
        return cheated[row * width + column];
    }

    public long getPlayTimeMillis() {
        return playTimeMillis;
    }

    public void setPlayTimeMillis(long playTimeMillis) {
        this.playTimeMillis = playTimeMillis;
    }

    public int getSquareCount() {
        return squareCount;
    }

    /** Squares that hold the right letter and were not revealed. */
    public int getSquaresSolved() {
        return squaresSolved;
    }

    public int getSquaresCheated() {
        return squaresCheated;
    }

    /** Squares that hold a wrong letter. */
    public int getSquaresWrong() {
        return squaresWrong;
    }

    /** Every square holds its right letter, typed or revealed. */
    public boolean isCompleted() {
        // squareCount > 0 keeps a default or blockless state from counting as completed; any wrong
        // or empty square keeps the sum short.
        return squareCount > 0 && squaresSolved + squaresCheated == squareCount;
    }
}
