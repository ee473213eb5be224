/*
 * Shows a crossword and lets the user play it. setCrossword turns the words into per-square tables
 * (solution, entries, revealed flags, numbers, circles, and the across and down word through each
 * square) plus a list of across words then down words; every other method reads these tables, so
 * it must come first. Taps, typing, backspace and word navigation move the selection through
 * select(), and each change to the entries goes through notifyStateChanged, which builds a
 * CrosswordState with getState to detect turning solved or unsolved. onDraw and fillColor paint
 * from the same tables.
 */
package org.gallalia.ararat.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.gallalia.ararat.R;
import org.gallalia.ararat.core.Crossword;
import org.gallalia.ararat.core.CrosswordState;

/**
 * Draws a crossword grid and plays it: a tap selects a square (a second tap turns the direction),
 * letters go into the selected word, and listeners hear of changes, selection and long presses.
 */
public class CrosswordView extends View {
    /** Marker display mode that shows the squares holding a wrong letter. */
    public static final int MARKER_SHOW_WRONG = 4;
    /**
     * A space marks a square without a letter, the same marker CrosswordState uses in its letters
     * string; blocks are told apart by a zero in solution, not by this.
     */
    private static final char EMPTY = ' ';

    public interface OnLongPressListener {
        void onCellLongPressed(CrosswordView view, Crossword.Word word, int cell);
    }

    public interface OnStateChangeListener {
        void onCrosswordChanged(CrosswordView view);

        void onCrosswordSolved(CrosswordView view);

        void onCrosswordUnsolved(CrosswordView view);
    }

    public interface OnSelectionChangeListener {
        void onSelectionChanged(CrosswordView view, Crossword.Word word, int position);
    }

    public interface InputValidator {
        boolean validate(String input);
    }

    private final Paint cellFill = new Paint();
    private final Paint cellStroke = new Paint();
    private final Paint circleStroke = new Paint();
    private final Paint numberText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint answerText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int defaultCellFillColor;
    private final int selectedCellFillColor;
    private final int selectedWordFillColor;
    private final int cheatedCellFillColor;
    private final int mistakeCellFillColor;
    /**
     * Wanted cell size in pixels, used only when measuring; drawing uses cellSize(), which fits
     * the view's actual size.
     */
    private final float preferredCellSize;
    private final float numberTextPadding;
    private final float answerTextPadding;
    /** Text sizes from the attributes; 0 fits the text to the cell. */
    private final float numberTextSize;
    private final float answerTextSize;
    private final boolean skipOccupiedOnType;
    private final boolean skipCompletedWords;
    private final boolean selectFirstUnoccupiedOnNav;
    private final GestureDetector gestureDetector;

    private Crossword crossword;
    /** The word of each direction through each square; null where there is none. */
    private Crossword.Word[][][] wordsAt;
    /**
     * Char 0 marks a block; other squares hold their upper-case solution letter.
     */
    private char[][] solution;
    /**
     * Letters entered, EMPTY where there is none; block squares stay EMPTY as well.
     */
    private char[][] entries;
    /**
     * Squares revealed by solveChar or solveCrossword; typing and backspace leave their letters
     * alone.
     */
    private boolean[][] cheated;
    private int[][] numbers;
    private boolean[][] circled;
    /**
     * All across words first, then all down words, each group in the crossword's own order; word
     * navigation steps through this list.
     */
    private final List<Crossword.Word> orderedWords = new ArrayList<>();
    private Crossword.Word selectedWord;
    /**
     * Position of the selected square inside selectedWord, from 0 to its length minus one.
     */
    private int selectedCell;
    private long playTimeMillis;
    /**
     * The solved state last seen, so the listener hears only of flips between solved and unsolved.
     */
    private boolean solved;

    private boolean editable;
    private boolean coverMode;
    private int undoMode;
    private int inputMode;
    private int markerDisplayMode;
    private List<List<Character>> easyWords = new ArrayList<>();
    private InputValidator inputValidator;
    private OnLongPressListener onLongPressListener;
    private OnStateChangeListener onStateChangeListener;
    private OnSelectionChangeListener onSelectionChangeListener;

    public CrosswordView(Context context) {
        this(context, null);
    }

    public CrosswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CrosswordView);
        // Defaults are in dp scaled by the screen density: a 32dp cell and 2dp text padding. Text
        // sizes default to 0, which makes onDraw fit them to the cell.
        preferredCellSize = a.getDimension(R.styleable.CrosswordView_cellSize, 32 * density);
        numberTextPadding = a.getDimension(R.styleable.CrosswordView_numberTextPadding, 2 * density);
        answerTextPadding = a.getDimension(R.styleable.CrosswordView_answerTextPadding, 2 * density);
        numberTextSize = a.getDimension(R.styleable.CrosswordView_numberTextSize, 0);
        answerTextSize = a.getDimension(R.styleable.CrosswordView_answerTextSize, 0);
        numberText.setColor(a.getColor(R.styleable.CrosswordView_numberTextColor, Color.DKGRAY));
        answerText.setColor(a.getColor(R.styleable.CrosswordView_answerTextColor, Color.BLACK));
        cellStroke.setColor(a.getColor(R.styleable.CrosswordView_cellStrokeColor, Color.BLACK));
        circleStroke.setColor(a.getColor(R.styleable.CrosswordView_circleStrokeColor, Color.GRAY));
        defaultCellFillColor = a.getColor(R.styleable.CrosswordView_defaultCellFillColor, Color.WHITE);
        selectedCellFillColor = a.getColor(R.styleable.CrosswordView_selectedCellFillColor, 0xffffca28);
        selectedWordFillColor = a.getColor(R.styleable.CrosswordView_selectedWordFillColor, 0xfffff3c4);
        cheatedCellFillColor = a.getColor(R.styleable.CrosswordView_cheatedCellFillColor, 0xffbbdefb);
        mistakeCellFillColor = a.getColor(R.styleable.CrosswordView_mistakeCellFillColor, 0xffef9a9a);
        editable = a.getBoolean(R.styleable.CrosswordView_editable, true);
        skipOccupiedOnType = a.getBoolean(R.styleable.CrosswordView_skipOccupiedOnType, false);
        skipCompletedWords = a.getBoolean(R.styleable.CrosswordView_skipCompletedWords, false);
        selectFirstUnoccupiedOnNav = a.getBoolean(R.styleable.CrosswordView_selectFirstUnoccupiedOnNav, true);
        // Every attribute is read before the TypedArray is recycled.
        a.recycle();
        cellStroke.setStyle(Paint.Style.STROKE);
        circleStroke.setStyle(Paint.Style.STROKE);
        numberText.setTextAlign(Paint.Align.LEFT);
        answerText.setTextAlign(Paint.Align.CENTER);
        answerText.setFakeBoldText(true);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event lets the detector see the rest of the gesture and report
                // taps and long presses.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return handleTap(e.getX(), e.getY());
            }

            @Override
            public void onLongPress(MotionEvent e) {
                handleLongPress(e.getX(), e.getY());
            }
        });
    }

    public void setCrossword(Crossword crossword) {
        this.crossword = crossword;
        int width = crossword.getWidth();
        int height = crossword.getHeight();
        // The innermost index holds one word per direction, at ACROSS (0) and DOWN (1).
        wordsAt = new Crossword.Word[height][width][2];
        solution = new char[height][width];
        entries = new char[height][width];
        cheated = new boolean[height][width];
        numbers = new int[height][width];
        circled = new boolean[height][width];
        // New char arrays hold 0, so entries are filled with spaces while solution keeps 0 for
        // blocks.
        for (char[] row : entries) {
            java.util.Arrays.fill(row, EMPTY);
        }
        orderedWords.clear();
        // Two passes over the words give the across-then-down order.
        for (int direction = Crossword.ACROSS; direction <= Crossword.DOWN; direction++) {
            for (Crossword.Word word : crossword.getWords()) {
                if (word.getDirection() == direction) {
                    orderedWords.add(word);
                }
            }
        }
        for (Crossword.Word word : orderedWords) {
            // When two words start on one square, the one written later sets its number.
            numbers[word.getStartRow()][word.getStartColumn()] = word.getNumber();
            for (int i = 0; i < word.getLength(); i++) {
                int row = word.getRow(i);
                int column = word.getColumn(i);
                wordsAt[row][column][word.getDirection()] = word;
                // A square in two words gets the letter of whichever is written last, which is the
                // down word.
                solution[row][column] = word.getCell(i).getSolution();
                // OR-ed, so a square circled in either of its words stays circled.
                circled[row][column] |= word.getCell(i).isCircled();
            }
        }
        selectedWord = null;
        selectedCell = 0;
        playTimeMillis = 0;
        solved = false;
        // The measured size depends on the grid size, so a new layout is asked for as well as a
        // redraw.
        requestLayout();
        invalidate();
    }

    /** Puts back the letters and revealed squares of a snapshot of this crossword. */
    public void restoreState(CrosswordState state) {
        // A snapshot of another size is ignored without notice, as is any snapshot before
        // setCrossword.
        if (crossword == null || state.getWidth() != crossword.getWidth()
                || state.getHeight() != crossword.getHeight()) {
            return;
        }
        for (int row = 0; row < state.getHeight(); row++) {
            for (int column = 0; column < state.getWidth(); column++) {
                // Only letter squares take the snapshot's letter and revealed flag; blocks keep
                // their values.
                if (solution[row][column] != 0) {
                    entries[row][column] = state.getLetter(row, column);
                    cheated[row][column] = state.isCheated(row, column);
                }
            }
        }
        playTimeMillis = state.getPlayTimeMillis();
        // Cleared first so that notifyStateChanged reports onCrosswordSolved when the snapshot is
        // complete; false skips onCrosswordChanged, as the user changed nothing.
        solved = false;
        notifyStateChanged(false);
    }

    public CrosswordState getState() {
        if (crossword == null) {
            return null;
        }
        int width = crossword.getWidth();
        int height = crossword.getHeight();
        // Letters run row by row with blocks as spaces, matching the index row * width + column
        // that CrosswordState reads back.
        StringBuilder letters = new StringBuilder(width * height);
        boolean[] revealed = new boolean[width * height];
        int count = 0, correct = 0, cheats = 0, wrong = 0;
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                letters.append(entries[row][column]);
                revealed[row * width + column] = cheated[row][column];
                if (solution[row][column] == 0) {
                    continue;
                }
                count++;
                // Revealed squares count as cheated before their letter is checked, so they never
                // count as solved. Example: three letter squares, one revealed, one right and one
                // empty, give count 3, solved 1, cheated 1, wrong 0 and an incomplete state.
                if (cheated[row][column]) {
                    cheats++;
                } else if (entries[row][column] == solution[row][column]) {
                    correct++;
                } else if (entries[row][column] != EMPTY) {
                    wrong++;
                }
            }
        }
        CrosswordState state = new CrosswordState(width, height, letters.toString(), revealed,
                count, correct, cheats, wrong);
        state.setPlayTimeMillis(playTimeMillis);
        return state;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public int getUndoMode() {
        return undoMode;
    }

    public void setUndoMode(int undoMode) {
        this.undoMode = undoMode;
    }

    public int getInputMode() {
        return inputMode;
    }

    public void setInputMode(int inputMode) {
        this.inputMode = inputMode;
    }

    public int getMarkerDisplayMode() {
        return markerDisplayMode;
    }

    public void setMarkerDisplayMode(int markerDisplayMode) {
        this.markerDisplayMode = markerDisplayMode;
        invalidate();
    }

    /** A cover draws the whole grid to fit, with no selection and no input. */
    public void setInCovermode(boolean coverMode) {
        this.coverMode = coverMode;
        if (coverMode) {
            selectedWord = null;
        }
        invalidate();
    }

    public void setInputValidator(InputValidator inputValidator) {
        this.inputValidator = inputValidator;
    }

    public List<List<Character>> getEasyWords() {
        return Collections.unmodifiableList(easyWords);
    }

    public void setEasyWords(List<List<Character>> easyWords) {
        // A copy, so later changes to the caller's list do not reach this view; getEasyWords hands
        // back a read-only view of this copy.
        this.easyWords = new ArrayList<>(easyWords);
    }

    public void setOnLongPressListener(OnLongPressListener listener) {
        onLongPressListener = listener;
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        onStateChangeListener = listener;
    }

    public void setOnSelectionChangeListener(OnSelectionChangeListener listener) {
        onSelectionChangeListener = listener;
    }

    public Crossword.Word getSelectedWord() {
        return selectedWord;
    }

    public int getSelectedCell() {
        return selectedCell;
    }

    /** Writes the letter into the selected square and moves on through the word. */
    public void handleInput(char letter) {
        // Ignored when nothing is selected, the view is read-only or a cover, or the validator
        // rejects the letter as a one-character string.
        if (!editable || coverMode || selectedWord == null
                || (inputValidator != null && !inputValidator.validate(String.valueOf(letter)))) {
            return;
        }
        int cell = selectedCell;
        // Revealed squares are stepped over, but never past the word's last square; when that one
        // is revealed too, nothing is written.
        while (cell < selectedWord.getLength() - 1 && isCheated(selectedWord, cell)) {
            cell++;
        }
        if (isCheated(selectedWord, cell)) {
            return;
        }
        entries[selectedWord.getRow(cell)][selectedWord.getColumn(cell)] = Character.toUpperCase(letter);
        // Example: in a five-letter word with skipOccupiedOnType, typing at square 1 while squares
        // 2 and 3 hold letters selects square 4; typing at square 4 stays on 4, as the next square
        // is clamped to the last one.
        int next = cell + 1;
        while (skipOccupiedOnType && next < selectedWord.getLength() && isOccupied(selectedWord, next)) {
            next++;
        }
        select(selectedWord, Math.min(next, selectedWord.getLength() - 1));
        notifyStateChanged(true);
    }

    /** Clears the selected square, or the one before it when it is already empty. */
    public void handleBackspace() {
        if (!editable || coverMode || selectedWord == null) {
            return;
        }
        // When the selected square is already empty, the selection steps back first and that
        // earlier square is cleared instead; on square 0 nothing moves.
        if (!isOccupied(selectedWord, selectedCell) && selectedCell > 0) {
            select(selectedWord, selectedCell - 1);
        }
        // A revealed square keeps its letter, yet listeners still hear of a change.
        if (!isCheated(selectedWord, selectedCell)) {
            entries[selectedWord.getRow(selectedCell)][selectedWord.getColumn(selectedCell)] = EMPTY;
        }
        notifyStateChanged(true);
    }

    public void selectNextWord() {
        selectWordAt(1);
    }

    public void selectPreviousWord() {
        selectWordAt(-1);
    }

    /** Reveals one square of a word and marks it as cheated. */
    public void solveChar(Crossword.Word word, int cell) {
        // A square that already holds the right letter is left alone and not marked as revealed.
        if (word == null || isSquareSolved(word, cell)) {
            return;
        }
        int row = word.getRow(cell);
        int column = word.getColumn(cell);
        entries[row][column] = solution[row][column];
        cheated[row][column] = true;
        notifyStateChanged(true);
    }

    public boolean isSquareSolved(Crossword.Word word, int cell) {
        // Compares with the word's own cell, which holds the same upper-case letter as the
        // solution table.
        return entries[word.getRow(cell)][word.getColumn(cell)] == word.getCell(cell).getSolution();
    }

    public void solveCrossword() {
        // Every square not holding its word's letter gets it and is marked revealed; squares
        // already right keep their flag.
        for (Crossword.Word word : orderedWords) {
            for (int i = 0; i < word.getLength(); i++) {
                if (!isSquareSolved(word, i)) {
                    entries[word.getRow(i)][word.getColumn(i)] = word.getCell(i).getSolution();
                    cheated[word.getRow(i)][word.getColumn(i)] = true;
                }
            }
        }
        notifyStateChanged(true);
    }

    public void reset() {
        // Play time and the selection are kept; only letters and revealed flags are cleared, and a
        // solved grid reports unsolved.
        for (int row = 0; row < entries.length; row++) {
            java.util.Arrays.fill(entries[row], EMPTY);
            java.util.Arrays.fill(cheated[row], false);
        }
        notifyStateChanged(true);
    }

    private boolean isOccupied(Crossword.Word word, int cell) {
        return entries[word.getRow(cell)][word.getColumn(cell)] != EMPTY;
    }

    private boolean isCheated(Crossword.Word word, int cell) {
        return cheated[word.getRow(cell)][word.getColumn(cell)];
    }

    private boolean isWordComplete(Crossword.Word word) {
        for (int i = 0; i < word.getLength(); i++) {
            if (!isOccupied(word, i)) {
                return false;
            }
        }
        return true;
    }

    private void selectWordAt(int step) {
        if (orderedWords.isEmpty() || coverMode) {
            return;
        }
        int size = orderedWords.size();
        // With no selection, the start index makes the first step land on the first word going
        // forward or the last going back.
        int index = selectedWord == null ? (step > 0 ? -1 : 0) : orderedWords.indexOf(selectedWord);
        for (int tried = 0; tried < size; tried++) {
            // Wraps both ways; adding size turns a negative remainder positive. Example: 5 words,
            // index 0, step -1 gives ((-1 % 5) + 5) % 5 = 4.
            index = ((index + step) % size + size) % size;
            // With skipCompletedWords, words with every square filled are passed over, right or
            // wrong; when all are full, the last index tried is used.
            if (!skipCompletedWords || !isWordComplete(orderedWords.get(index))) {
                break;
            }
        }
        Crossword.Word word = orderedWords.get(index);
        int cell = 0;
        if (selectFirstUnoccupiedOnNav) {
            // Looks for the first empty square; if all are filled the loop stops on the last one
            // and the check below sends the selection back to square 0.
            while (cell < word.getLength() - 1 && isOccupied(word, cell)) {
                cell++;
            }
            if (isOccupied(word, cell)) {
                cell = 0;
            }
        }
        select(word, cell);
    }

    private void select(Crossword.Word word, int cell) {
        selectedWord = word;
        selectedCell = cell;
        invalidate();
        // The listener hears of every selection, even one that did not move.
        if (onSelectionChangeListener != null) {
            onSelectionChangeListener.onSelectionChanged(this, word, cell);
        }
    }

    private void notifyStateChanged(boolean changed) {
        invalidate();
        // The state is rebuilt in full on each change, one pass over the whole grid.
        CrosswordState state = getState();
        boolean nowSolved = state.isCompleted();
        // Without a listener the solved flag still follows the grid, so a listener set later hears
        // only of later flips.
        if (onStateChangeListener == null) {
            solved = nowSolved;
            return;
        }
        if (changed) {
            onStateChangeListener.onCrosswordChanged(this);
        }
        // Solved and unsolved are reported only when the state flips, never twice in a row.
        if (nowSolved && !solved) {
            solved = true;
            onStateChangeListener.onCrosswordSolved(this);
        } else if (!nowSolved && solved) {
            solved = false;
            onStateChangeListener.onCrosswordUnsolved(this);
        }
    }

    private float cellSize() {
        float width = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) crossword.getWidth();
        float height = (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) crossword.getHeight();
        // Cells are square, sized by the tighter of the two fits and at least 1 pixel. Example:
        // 300 by 400 pixels inside the padding for a 15 by 15 grid gives 20 and 26.7, so 20.
        return Math.max(1, Math.min(width, height));
    }

    /** The row and column under a point, or null outside the grid or on a block. */
    private int[] cellAt(float x, float y) {
        if (crossword == null) {
            return null;
        }
        float size = cellSize();
        // The cast truncates toward zero, so points just left of or above the padding would give
        // row or column 0; the padding check below rules them out.
        int column = (int) ((x - getPaddingLeft()) / size);
        int row = (int) ((y - getPaddingTop()) / size);
        if (x < getPaddingLeft() || y < getPaddingTop() || row >= crossword.getHeight()
                || column >= crossword.getWidth() || solution[row][column] == 0) {
            return null;
        }
        return new int[]{row, column};
    }

    private boolean handleTap(float x, float y) {
        int[] cell = cellAt(x, y);
        if (cell == null || coverMode) {
            return false;
        }
        Crossword.Word[] words = wordsAt[cell[0]][cell[1]];
        // Keeps the current direction when it has a word here; with nothing selected it tries
        // across first.
        int direction = selectedWord == null ? Crossword.ACROSS : selectedWord.getDirection();
        boolean sameCell = selectedWord != null && selectedWord.getRow(selectedCell) == cell[0]
                && selectedWord.getColumn(selectedCell) == cell[1];
        // Tapping the selected square again, or a square with no word in the current direction,
        // turns to the other direction.
        if (sameCell || words[direction] == null) {
            direction = 1 - direction;
        }
        // Turns back when the other direction has no word either; every letter square lies in at
        // least one word, so one of the two is set.
        if (words[direction] == null) {
            direction = 1 - direction;
        }
        Crossword.Word word = words[direction];
        // Along the word only one of the two differences is non-zero, so the larger is the
        // position. Example: an across word starting at row 2, column 3 tapped at row 2, column 6
        // gives position 3.
        select(word, Math.max(cell[0] - word.getStartRow(), cell[1] - word.getStartColumn()));
        return true;
    }

    private void handleLongPress(float x, float y) {
        int[] cell = cellAt(x, y);
        if (cell == null || coverMode || onLongPressListener == null) {
            return;
        }
        Crossword.Word[] words = wordsAt[cell[0]][cell[1]];
        // Long presses prefer the across word, whatever direction is selected.
        Crossword.Word word = words[Crossword.ACROSS] != null ? words[Crossword.ACROSS] : words[Crossword.DOWN];
        onLongPressListener.onCellLongPressed(this, word,
                Math.max(cell[0] - word.getStartRow(), cell[1] - word.getStartColumn()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events the detector does not use go to View's own handling.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int columns = crossword == null ? 1 : crossword.getWidth();
        int rows = crossword == null ? 1 : crossword.getHeight();
        // resolveSize keeps the wanted size unless the parent's spec limits it; with no crossword
        // the wanted size is one cell.
        int width = resolveSize((int) (columns * preferredCellSize) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize((int) (rows * preferredCellSize) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (crossword == null) {
            return;
        }
        float size = cellSize();
        // Centres the grid across the width; vertically it starts at the top padding.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size * crossword.getWidth()) / 2;
        float top = getPaddingTop();
        // In cover mode, or when no size was set, the texts follow the cell: a 35-pixel cell gives
        // 10-pixel numbers and 21-pixel letters.
        numberText.setTextSize(numberTextSize > 0 && !coverMode ? numberTextSize : size / 3.5f);
        answerText.setTextSize(answerTextSize > 0 && !coverMode ? answerTextSize : size * 0.6f);
        // Line widths grow with the cell but stay at least 1 pixel.
        cellStroke.setStrokeWidth(Math.max(1, size / 30));
        circleStroke.setStrokeWidth(Math.max(1, size / 30));
        for (int row = 0; row < crossword.getHeight(); row++) {
            for (int column = 0; column < crossword.getWidth(); column++) {
                float x = left + column * size;
                float y = top + row * size;
                if (solution[row][column] == 0) {
                    // Blocks are filled in the grid line colour and get no outline.
                    cellFill.setColor(cellStroke.getColor());
                    canvas.drawRect(x, y, x + size, y + size, cellFill);
                    continue;
                }
                cellFill.setColor(fillColor(row, column));
                canvas.drawRect(x, y, x + size, y + size, cellFill);
                canvas.drawRect(x, y, x + size, y + size, cellStroke);
                if (circled[row][column]) {
                    // The radius leaves a gap of a fifteenth of the cell inside the square's edge.
                    canvas.drawCircle(x + size / 2, y + size / 2, size / 2 - size / 15, circleStroke);
                }
                if (numbers[row][column] > 0 && !coverMode) {
                    // ascent() is negative, so subtracting it puts the top of the number
                    // numberTextPadding below the square's top.
                    canvas.drawText(String.valueOf(numbers[row][column]), x + numberTextPadding,
                            y + numberTextPadding - numberText.ascent(), numberText);
                }
                if (entries[row][column] != EMPTY) {
                    // Letters are centred, their descent kept answerTextPadding above the square's
                    // bottom.
                    canvas.drawText(String.valueOf(entries[row][column]), x + size / 2,
                            y + size - answerTextPadding - answerText.descent(), answerText);
                }
            }
        }
    }

    private int fillColor(int row, int column) {
        // Selection colours win over the revealed and mistake colours.
        if (selectedWord != null && !coverMode) {
            if (selectedWord.getRow(selectedCell) == row && selectedWord.getColumn(selectedCell) == column) {
                return selectedCellFillColor;
            }
            // Compared by identity, so only squares of this very word are lit, not those of a
            // crossing word.
            if (wordsAt[row][column][selectedWord.getDirection()] == selectedWord) {
                return selectedWordFillColor;
            }
        }
        if (cheated[row][column]) {
            return cheatedCellFillColor;
        }
        // Wrong letters are marked only in MARKER_SHOW_WRONG mode, and never on revealed squares,
        // which are checked first.
        if (markerDisplayMode == MARKER_SHOW_WRONG && entries[row][column] != EMPTY
                && entries[row][column] != solution[row][column]) {
            return mistakeCellFillColor;
        }
        return defaultCellFillColor;
    }
}
