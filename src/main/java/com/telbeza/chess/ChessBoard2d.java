/*
 * Renders a chessboard, its pieces, optional spare-piece slots, coordinate labels, move markers
 * and arrows on a SurfaceView, using a background thread that redraws while the dirty flag is set.
 * updatePieces compares the BoardView state with the on-screen AnimatedPiece objects and moves
 * them between the 8x8 array, the capturedPieces pool and draggedPiece, so pieces animate instead
 * of jumping. The draw thread and updatePieces share that state under a lock on the surface
 * holder. setChessBoard must be called after construction. Then surfaceChanged fixes the square
 * size, loads the static bitmaps and paints, sets ready, and lays out the pieces. surfaceCreated
 * and surfaceDestroyed start and join the draw thread.
 */
package com.telbeza.chess;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.talvafen.android.R;

import java.util.HashMap;
import java.util.LinkedList;

import boardinput.BoardInputHandler;
import multitouch.PointerEvent;
import multitouch.PointerListener;
import chessboard.AnimatedPiece;
import ui.BoardView;
import ui.DrawableLoader;

public class ChessBoard2d extends SurfaceView implements SurfaceHolder.Callback,
        Runnable, PointerListener {
    /**
     * Source of game state, display flags and the onSquareAction callback; input handling, drawing
     * and updatePieces all read it, so it must be set through setChessBoard before the view
     * becomes ready.
     */
    public BoardView board;
    /**
     * Besides giving canvases, this object is the lock that run and updatePieces hold while they
     * touch pieces, capturedPieces and draggedPiece.
     */
    public SurfaceHolder holder;
    public Thread drawThread;
    /**
     * Computed from the static squareSize when the object is built; before any surface size is
     * known that is -1, so the value starts at -8 until surfaceChanged recomputes it.
     */
    public int boardSize = squareSize * 8;
    /**
     * Read from the "horizontal" XML attribute; it selects spare columns left of the board instead
     * of spare rows above and below, and which side sets the square size.
     */
    public boolean horizontal = false;
    /**
     * Set only at the end of loadBitmaps; input, drawBoard and updatePieces do nothing until then.
     */
    public boolean ready = false;
    /**
     * Set by surfaceChanged; loadBitmaps returns early without it.
     */
    public boolean surfaceReady = false;
    // pieces from the chessboard
    public AnimatedPiece[][] pieces = new AnimatedPiece[8][8];
    /**
     * Pieces taken off the board; this list is both a pool that obtainCapturedPiece reuses and the
     * set drawn while flying to the pile point.
     */
    public LinkedList<AnimatedPiece> capturedPieces =
            new LinkedList<AnimatedPiece>();
    /**
     * Piece that follows the pointer while the board reports a dragPiece; it is drawn last so it
     * sits above everything.
     */
    public AnimatedPiece draggedPiece;
    /**
     * All paints are static and created in loadBitmaps, so they stay null until the first load and
     * are shared by every instance.
     */
    public static Paint bitmapPaint;
    public static Paint markerPaint;
    public static Paint selectedPaint;
    public static Paint arrowPaint;
    public static Paint squareHighlightPaint;
    public static Paint lastMovePaint;
    public static Paint premovePaint;
    // offset of the board
    public int boardX, boardY;
    // bitmaps
    public static Bitmap pieceSet;
    public static Bitmap darkSquare;
    public static Bitmap lightSquare;
    /**
     * Eight squares wide and two high; drawBoard takes left-edge labels from row 0 and bottom-edge
     * labels from row 1.
     */
    public static Bitmap coordinates;
    public static Bitmap coordinatesInv;
    // true while the piece and square bitmaps still have to be loaded
    public static boolean needsReload = true;
    /**
     * Written by the surface callbacks and read in the draw loop on another thread, hence
     * volatile.
     */
    public volatile boolean running = false;
    /**
     * Last pointer position, clamped to the board area when spare pieces are hidden.
     */
    public int dragX;
    public int dragY;
    /**
     * While true and the view is not dirty, the draw loop spins without its 20 ms sleep.
     */
    public boolean dragging = false;
    /**
     * From the "setup" XML attribute; it disables the square measuring in onMeasure and
     * right-aligns a horizontal board.
     */
    public boolean setupMode = false;
    /**
     * Static and shared; -1 until the first surfaceChanged, and loadBitmaps refuses to run while
     * it is -1.
     */
    public static int squareSize = -1;
    // reused rects to avoid allocations
    public Rect srcRect = new Rect();
    public Rect dstRect = new Rect();
    /**
     * Set whenever pieces change or a drag starts; run keeps drawing until no piece is animating.
     */
    public boolean dirty;

    /**
     * Receives touch and key events for this view and forwards pointer data back through
     * onPointers.
     */
    public BoardInputHandler inputHandler;

    /**
     * Maps the pointer to a square, reports it to the board, then updates the dragging flag; it
     * returns false only before the view is ready or while board input is off.
     */
    @Override
    public boolean onPointers(HashMap<Integer, PointerEvent> pointers) {
        if (!ready || !board.inputEnabled)
            return false;
        // Only one pointer is used, whichever the HashMap iterator gives first, so the map must
        // hold at least one entry.
        PointerEvent e = pointers.values().iterator().next();
        dragX = e.x;
        dragY = e.y;
        // With squareSize 60 and boardX 0, boardSize is 480, so a touch at x=500 is clamped to 479
        // and still maps to column 7 instead of -1.
        if (!board.showCaptured) {
            // limit drag to the board
            if (dragX < boardX)
                dragX = boardX;
            if (dragY < boardY)
                dragY = boardY;
            if (dragX > boardX + boardSize - 1)
                dragX = boardX + boardSize - 1;
            if (dragY > boardY + boardSize - 1)
                dragY = boardY + boardSize - 1;
        }
        int square = screenToSquare(dragX, dragY);
        // The board sees the action before the local dragging flag changes, so it always gets the
        // raw action code.
        board.onSquareAction(square, e.action);
        int action = e.action;
        switch (action) {
        // Action code 1 starts dragging and forces a redraw so the dragged piece appears at once.
        case 1:
            dragging = true;
            dirty = true;
            break;
        // Action code 2 ends dragging, letting the idle draw loop sleep again.
        case 2:
            dragging = false;
            break;
        }
        return true;
    }

    // Draws the whole board and pieces on a canvas
    public void drawBoard(Canvas canvas) {
        // Layers are painted bottom to top: spare slots, squares with their overlays, arrows,
        // spare slots again, drag lines, then pieces at rest, moving captured pieces, moving board
        // pieces and the dragged piece.
        if (!ready || canvas == null)
            return;
        // The surface keeps old pixels between frames, so it is cleared to transparent first.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // Half a square, used to center the dragged piece under the pointer.
        int start_x = squareSize / 2;
        int start_y = squareSize / 2;
        // draw captured squares
        if (board.showCaptured) {
            // Six slots per side, one per piece type, each a dark square with the matching piece
            // from the piece-set grid.
            for (int i = 0; i < 6; i++) {
                int x, y;
                int white_x, white_y;
                // Vertical example with squareSize 60 and boardY 100: slot i=2 of the first row is
                // at x=180, y=100+480+15=595, and its partner above the board is at
                // y=100-60-15=25.
                if (horizontal) {
                    x = boardX - squareSize - squareSize / 4;
                    y = squareSize + i * squareSize;
                    white_x = boardX - squareSize * 2 - squareSize / 4;
                    white_y = y;
                } else {
                    x = squareSize + i * squareSize;
                    y = boardY + boardSize + squareSize / 4;
                    white_x = x;
                    white_y = boardY - squareSize - squareSize / 4;
                }
                dstRect.set(x, y, x + squareSize, y + squareSize);
                srcRect.set(0, 0, squareSize, squareSize);
                canvas.drawBitmap(darkSquare, srcRect, dstRect, bitmapPaint);
                // The first slot group takes row 0 of the piece set, the uppercase letters in
                // drawPiece's ordering.
                srcRect.set(i * squareSize, squareSize * 0,
                        (i + 1) * squareSize, squareSize * 1);
                canvas.drawBitmap(pieceSet, srcRect, dstRect, bitmapPaint);
                // draw selected square and highlighted square
                if (i + 64 == board.selectedSquare) {
                    canvas.drawRect(dstRect, selectedPaint);
                }
                if ((board.showHover || board.showDrag) && board.showHighlight &&
                        i + 64 == board.highlightSquare) {
                    canvas.drawRect(dstRect, markerPaint);
                }

                dstRect.set(white_x, white_y, white_x + squareSize, white_y +
                        squareSize);
                srcRect.set(0, 0, squareSize, squareSize);
                canvas.drawBitmap(darkSquare, srcRect, dstRect, bitmapPaint);
                // The second group takes row 1 of the piece set, the lowercase letters.
                srcRect.set(i * squareSize, squareSize * 1, (i + 1) *
                        squareSize, squareSize * 2);
                canvas.drawBitmap(pieceSet, srcRect, dstRect, bitmapPaint);
                // draw selected square and highlighted square
                if (i + 70 == board.selectedSquare) {
                    canvas.drawRect(dstRect, selectedPaint);
                }
                if ((board.showHover || board.showDrag) && board.showHighlight &&
                        i + 70 == board.highlightSquare) {
                    canvas.drawRect(dstRect, markerPaint);
                }

            }
        }
        // draws the squares
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                int square = toBoardIndex(i, j);
                int x = i * squareSize;
                int y = j * squareSize;
                dstRect.set(boardX + x, boardY + y, boardX + x + squareSize,
                        boardY + y + squareSize);
                Bitmap square_bitmap;
                // A square is light when its row and column parity match: square 0 (row 0, column
                // 0) and square 9 (row 1, column 1) are light, square 8 (row 1, column 0) is dark.
                if ((((square >>> 3) & 1) == 0)) {
                    // if row is even
                    if ((square & 1) == 0) // light
                        square_bitmap = lightSquare;
                    else  // dark
                        square_bitmap = darkSquare;
                } else {
                    // if row is odd
                    if ((square & 1) != 0) // light
                        square_bitmap = lightSquare;
                    else // dark
                        square_bitmap = darkSquare;
                }
                srcRect.set(0, 0, squareSize, squareSize);
                canvas.drawBitmap(square_bitmap, srcRect, dstRect, bitmapPaint);
                // draw last move square
                if (board.lastMove != 0) {
                    // Moves are packed with the from-square in bits 6 to 11 and the to-square in
                    // bits 0 to 5; 0 means no move. For example 796 = 12*64+28 gives from 12, to
                    // 28.
                    if (square == ((board.lastMove >>> 6) & 0x3f) ||
                            square == (board.lastMove & 0x3f)) {
                        canvas.drawRect(dstRect, lastMovePaint);
                    }
                }
                // draws movement square
                if ("square".equals(board.markStyle) && board.markedMove != 0) {
                    if (square == ((board.markedMove >>> 6) & 0x3f) ||
                            square == (board.markedMove & 0x3f)) {
                        canvas.drawRect(dstRect, squareHighlightPaint);
                    }
                }
                // draw selected square and highlighted square
                if (square == board.selectedSquare || (board.selectedSquare != -1 && board.showLegal &&
                        board.legalTargets.contains(square))) {
                    // Legal targets are tinted with the selection paint only while a square is
                    // selected and showLegal is on.
                    canvas.drawRect(dstRect, selectedPaint);
                }
                // On the board, hideHighlight suppresses the marker; the spare slots instead
                // require showHover or showDrag.
                if (!board.hideHighlight && board.showHighlight && square == board.highlightSquare) {
                    canvas.drawRect(dstRect, markerPaint);
                }
                if (board.showCoordinates) {
                    // Labels are drawn into the same rectangle as the square, as a transparent
                    // overlay in its corner area.
                    if (i == 0) {
                        // draw coordinates on the left edge
                        int rankLabelX = 0;
                        // With white at the bottom, row j=0 takes the label at x=0 of
                        // coordinatesInv; otherwise it takes x=7*squareSize of coordinates.
                        if (board.whiteAtBottom)
                            rankLabelX = squareSize * j;
                        else
                            rankLabelX = squareSize * 7 - squareSize * j;
                        srcRect.set(rankLabelX, 0, rankLabelX + squareSize, squareSize);
                        canvas.drawBitmap(board.whiteAtBottom ? coordinatesInv :
                                        coordinates, srcRect, dstRect,
                                bitmapPaint);
                    }
                    if (j == 7) {
                        // draw coordinates on the bottom edge
                        int fileLabelX = 0;
                        // File labels run the other way: with white at the bottom, column i=0
                        // takes x=7*squareSize of coordinatesInv.
                        if (board.whiteAtBottom)
                            fileLabelX = squareSize * 7 - squareSize * i;
                        else
                            fileLabelX = squareSize * i;
                        srcRect.set(fileLabelX, squareSize, fileLabelX + squareSize,
                                squareSize * 2);
                        canvas.drawBitmap(board.whiteAtBottom ? coordinatesInv :
                                        coordinates, srcRect, dstRect,
                                bitmapPaint);
                    }
                }
            }
        }

        // draw movements


        if (!board.showCaptured) {
            // draw selected movement
            if ("arrow".equals(board.markStyle) && board.markedMove != 0) {
                drawArrow(canvas, board.markedMove, arrowPaint);
            }
            // draw premove movement
            if (board.premove != 0) {
                // Premoves use the same packing as markedMove and are drawn only when the spare
                // slots are hidden.
                drawArrow(canvas, board.premove, premovePaint);
            }
        }

        // draw captured pieces
        if (board.showCaptured) {
            // Same layout, slot numbering and highlights as the first spare-slot pass.
            for (int i = 0; i < 6; i++) {
                int x, y;
                int white_x, white_y;
                if (horizontal) {
                    x = boardX - squareSize - squareSize / 4;
                    y = squareSize + i * squareSize;
                    white_x = boardX - squareSize * 2 - squareSize / 4;
                    white_y = y;
                } else {
                    x = squareSize + i * squareSize;
                    y = boardY + boardSize + squareSize / 4;
                    white_x = x;
                    white_y = boardY - squareSize - squareSize / 4;
                }
                dstRect.set(x, y, x + squareSize, y + squareSize);
                srcRect.set(0, 0, squareSize, squareSize);
                canvas.drawBitmap(darkSquare, srcRect, dstRect, bitmapPaint);
                srcRect.set(i * squareSize, squareSize * 0, (i + 1) *
                        squareSize, squareSize * 1);
                canvas.drawBitmap(pieceSet, srcRect, dstRect, bitmapPaint);
                // draw selected square and highlighted square
                if (i + 64 == board.selectedSquare) {
                    canvas.drawRect(dstRect, selectedPaint);
                }
                if ((board.showHover || board.showDrag) && board.showHighlight &&
                        i + 64 == board.highlightSquare) {
                    canvas.drawRect(dstRect, markerPaint);
                }

                dstRect.set(white_x, white_y, white_x + squareSize, white_y +
                        squareSize);
                srcRect.set(0, 0, squareSize, squareSize);
                canvas.drawBitmap(darkSquare, srcRect, dstRect, bitmapPaint);
                srcRect.set(i * squareSize, squareSize * 1, (i + 1) *
                        squareSize, squareSize * 2);
                canvas.drawBitmap(pieceSet, srcRect, dstRect, bitmapPaint);
                // draw selected square and highlighted square
                if (i + 70 == board.selectedSquare) {
                    canvas.drawRect(dstRect, selectedPaint);
                }
                if ((board.showHover || board.showDrag) && board.showHighlight &&
                        i + 70 == board.highlightSquare) {
                    canvas.drawRect(dstRect, markerPaint);
                }
            }
        }
        // draw drag indicators
        if (board.showDragLine && board.dragPiece != ' ') {
            // A crosshair through the drag point, across the whole canvas when spare slots are
            // shown and only across the board otherwise.
            if (board.showCaptured) {
                canvas.drawLine(dragX, 0, dragX, canvas.getHeight(), markerPaint);
                canvas.drawLine(0, dragY, canvas.getWidth(), dragY, markerPaint);
            } else {
                canvas.drawLine(dragX, boardY, dragX, boardY + boardSize,
                        markerPaint);
                canvas.drawLine(boardX, dragY, boardX + boardSize, dragY,
                        markerPaint);
            }
        }
        // scale(1, -1) mirrors around y=0; drawPiece places pieces at negative y so they land on
        // their squares but are drawn upside down.
        if (board.flipVertical && !board.isWhiteView()) {
            canvas.scale(1, -1);
        }
        // draw the pieces at rest on the board
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                // Board pieces at rest are drawn first so moving ones appear on top.
                if (pieces[x][y] != null && !pieces[x][y].isMoving()) {
                    drawPiece(canvas, pieces[x][y]);
                }
            }
        }
        // draw captured pieces on their way to the pile
        for (AnimatedPiece piece : capturedPieces) {
            // Captured pieces that have reached the pile are not drawn at all.
            if (piece.isMoving())
                drawPiece(canvas, piece);
        }
        // draw the moving pieces of the board
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                if (pieces[x][y] != null && pieces[x][y].isMoving()) {
                    drawPiece(canvas, pieces[x][y]);
                }
            }
        }
        // draw final dragged piece
        if (draggedPiece != null) {
            // With squareSize 60 and the pointer at (200, 300), the piece's top-left becomes (170,
            // 270), centering it under the pointer.
            draggedPiece.setPosition(dragX - start_x, dragY - start_y, 0, 1);
            drawPiece(canvas, draggedPiece);
        }
        // A second scale(1, -1) cancels the first, so the canvas is back to normal for the next
        // frame.
        if (board.flipVertical && !board.isWhiteView()) {
            canvas.scale(1, -1);
        }
    }

    // draws a piece at its current position
    public final void drawPiece(Canvas canvas, AnimatedPiece p) {
        // Positions are truncated to whole pixels, and the piece is drawn one square wide and high
        // from its top-left corner.
        int x = (int) p.x;
        int y = (int) p.y;

        if (board.flipVertical && !board.isWhiteView()) {
            // Under the mirrored canvas, y maps back to the same screen rows, so the piece appears
            // in place but flipped vertically.
            dstRect.set(x, -y - squareSize, x + squareSize, -y);
        } else {
            dstRect.set(x, y, x + squareSize, y + squareSize);
        }

        // 'q' is at index 10, giving column 4 and row 1 of the piece set. A character not in the
        // string gives index -1, so column -1 and row 0, a source rectangle left of the bitmap.
        int col = "PNBRQKpnbrqk".indexOf(p.piece) % 6;
        int row = "PNBRQKpnbrqk".indexOf(p.piece) / 6;
        srcRect.set(col * squareSize, row * squareSize,
                (col + 1) * squareSize, (row + 1) * squareSize);
        canvas.drawBitmap(pieceSet, srcRect, dstRect, bitmapPaint);
    }

    // loads a piece from the spare pieces on the right
    public final AnimatedPiece obtainCapturedPiece(char p) {
        // Hands out an AnimatedPiece for type p, reusing one from capturedPieces when possible so
        // it animates from where it last was.
        AnimatedPiece capturedPiece = null;
        // try to use a captured piece if the type matches
        for (AnimatedPiece piece : capturedPieces) {
            // The loop does not stop at a match, so the last matching piece in the list is the one
            // taken.
            if (piece.piece == p)
                capturedPiece = piece;

        }
        if (capturedPiece != null) {
            capturedPieces.remove(capturedPiece);
        } else {
            // A fresh piece starts at the same pile point that captured pieces animate to, so it
            // appears to come from there.
            capturedPiece = new AnimatedPiece();
            capturedPiece.piece = p;
            capturedPiece.setPosition(boardX + boardSize + squareSize, boardY + squareSize
                    * 4 - squareSize / 2, 0, 1);
        }
        return capturedPiece;
    }

    // loads the bitmaps
    public synchronized void loadBitmaps(boolean useSurface) {
        // Synchronized so that overlapping calls cannot interleave bitmap creation; nothing
        // happens until the surface has a size.
        if (!surfaceReady || squareSize == -1)
            return;
        // Bitmaps and paints are recreated on the first load or when the square size changed;
        // otherwise the existing ones are reused.
        if (coordinates == null || useSurface) {
            coordinates = Bitmap.createBitmap(squareSize * 8, squareSize * 2,
                    Bitmap.Config.ARGB_8888);
            coordinatesInv = Bitmap.createBitmap(squareSize * 8, squareSize * 2,
                    Bitmap.Config.ARGB_8888);
            pieceSet = Bitmap.createBitmap(squareSize * 6, squareSize * 2,
                    Bitmap.Config.ARGB_8888);
            darkSquare = Bitmap.createBitmap(squareSize, squareSize,
                    Bitmap.Config.RGB_565);
            lightSquare = Bitmap.createBitmap(squareSize, squareSize,
                    Bitmap.Config.RGB_565);
            // The coordinate drawables are stretched to exactly eight by two squares so each label
            // lines up with one square.
            Drawable d = getContext().getApplicationContext().getResources().getDrawable(R.drawable.coordinates);
            d.setBounds(0, 0, squareSize * 8, squareSize * 2);
            d.draw(new Canvas(coordinates));
            d = getContext().getApplicationContext().getResources().getDrawable(R.drawable.coordinates_inv);
            d.setBounds(0, 0, squareSize * 8, squareSize * 2);
            d.draw(new Canvas(coordinatesInv));
            bitmapPaint = new Paint();
            bitmapPaint.setFlags(Paint.FILTER_BITMAP_FLAG);
            markerPaint = new Paint();
            markerPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            markerPaint.setColor(Color.DKGRAY);
            markerPaint.setAlpha(200);
            // Integer division, so a squareSize below 10 gives stroke width 0, which Android draws
            // as a hairline.
            markerPaint.setStrokeWidth(squareSize / 10);
            markerPaint.setStrokeCap(Paint.Cap.ROUND);
            selectedPaint = new Paint();
            selectedPaint.setColor(Color.YELLOW);
            selectedPaint.setAlpha(100);
            arrowPaint = new Paint();
            arrowPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            arrowPaint.setColor(Color.YELLOW);
            arrowPaint.setStrokeWidth(squareSize / 10);
            arrowPaint.setStrokeCap(Paint.Cap.ROUND);
            squareHighlightPaint = new Paint();
            squareHighlightPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            squareHighlightPaint.setColor(Color.GREEN);
            squareHighlightPaint.setAlpha(100);
            lastMovePaint = new Paint();
            lastMovePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            lastMovePaint.setColor(Color.MAGENTA);
            lastMovePaint.setAlpha(100);
            premovePaint = new Paint();
            premovePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            premovePaint.setColor(Color.CYAN);
            premovePaint.setStrokeWidth(squareSize / 10);
            premovePaint.setStrokeCap(Paint.Cap.ROUND);
        }
        // Pieces and squares are redrawn into the bitmaps when the size changed or a reload was
        // requested, even if the bitmaps were kept.
        if (useSurface || needsReload) {
            Drawable drawable = DrawableLoader.load(getContext(), "piece_set.png", R.drawable.piece_set);
            drawable.setBounds(0, 0, squareSize * 6, squareSize * 2);
            // Erasing first stops pixels of the previous image showing through transparent parts
            // of the new one.
            pieceSet.eraseColor(Color.TRANSPARENT);
            drawable.draw(new Canvas(pieceSet));
            drawable = DrawableLoader.load(getContext(), "dark_square.png", R.drawable.dark_square);
            drawable.setBounds(0, 0, squareSize, squareSize);
            darkSquare.eraseColor(Color.TRANSPARENT);
            drawable.draw(new Canvas(darkSquare));
            drawable = DrawableLoader.load(getContext(), "light_square.png", R.drawable.light_square);
            drawable.setBounds(0, 0, squareSize, squareSize);
            lightSquare.eraseColor(Color.TRANSPARENT);
            drawable.draw(new Canvas(lightSquare));
            needsReload = false;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        setKeepScreenOn(settings.getBoolean("keep_screen_on", false));
        // Only after this do input, drawing and updatePieces start working.
        ready = true;
    }

    // converts a screen coordinate to a board square
    public final int screenToSquare(int x, int y) {
        // Returns 0 to 63 for board squares, 64 to 75 for spare slots when they are shown, and -1
        // elsewhere.
        int x2 = x - boardX;
        int y2 = y - boardY;
        // inside board square?
        if (x2 < squareSize * 8 && x2 >= 0 && y2 < squareSize * 8 && y2 >= 0) {
            return toBoardIndex(x2 / squareSize, y2 / squareSize);
        } else if (!board.showCaptured) {
            // With spare slots hidden, anything outside the board is -1.
            return -1;
        }
        // spare pieces beside the board
        if (horizontal) {
            // Horizontal example with squareSize 60, boardX 200, boardY 0: the far column spans x
            // 65 to 124, and y=130 gives 70 + (130-60)/60 = 71.
            if (boardX - squareSize * 2 - squareSize / 4 <= x && x < (boardX -
                    squareSize * 2
                    - squareSize / 4 + squareSize) && boardY + squareSize <= y && y <
                    (boardY + boardSize - squareSize)) {
                return 70 + (y - squareSize - boardY) / squareSize;
            }
            if (boardX - squareSize - squareSize / 4 <= x && x < (boardX - squareSize -
                    squareSize / 4 + squareSize)
                    && boardY + squareSize <= y && y < (boardY + boardSize
                    - squareSize)) {
                return 64 + (y - squareSize - boardY) / squareSize;
            }
        } else {
            // Vertically the slots span from one square in from the left edge of the board to one
            // square in from the right; the row below the board gives 64 and up, the row above
            // gives 70 and up.
            if (boardX + squareSize <= x && x < (boardX + boardSize - squareSize)) {
                if (boardY + boardSize + squareSize / 4 <= y &&
                        y < boardY + boardSize + squareSize / 4 + squareSize) {
                    return 64 + (x - squareSize - boardX) / squareSize;
                } else if (boardY - squareSize - squareSize / 4 <= y &&
                        y < boardY - squareSize / 4) {
                    return 70 + (x - squareSize - boardX) / squareSize;
                }
            }
        }
        return -1;
    }

    // converts a column and row to a board square, taking the side at the bottom into account
    public final int toBoardIndex(int x, int y) {
        // With white at the bottom, screen column 2, row 5 gives 8*5+2 = 42; with black at the
        // bottom it gives 8*2+5 = 21.
        if (!board.whiteAtBottom) {
            x = 7 - x;
            y = 7 - y;
        }
        // With black at the bottom, both axes are mirrored, so screen column 0, row 0 gives
        // square 63 and the bottom-right screen square gives 0.
        int square = 8 * y + x;
        // Out-of-range columns or rows are not all caught, for example x=8,y=0 with black at the
        // bottom gives 8*7-1=55 and is kept, but y=8 with white at the bottom gives 64+ and is
        // rejected.
        if (square < 0 || square > 63) {
            return -1;
        }
        return square;
    }

    /**
     * Returns the x pixel of a square's center, used as an arrow end point.
     */
    public final int getPixelX(int square) {
        // Horizontally, slots 64 to 69 sit in the column nearer the board and 70 to 75 in the one
        // further left.
        if (square > 63) { // captured pieces
            if (horizontal) {
                if (square <= 69)
                    return boardX - squareSize / 2 - squareSize / 4;
                else
                    return boardX - squareSize - squareSize / 2 - squareSize / 4;
            } else {
                // square & 0x3f turns 64 to 75 into 0 to 11, and % 6 gives the slot; square 71
                // gives slot 1, so the center is boardX + 1.5 squares + 1 square.
                return boardX + squareSize + squareSize / 2 + (square & 0x3f)
                        % 6 * squareSize;
            }
        } else { // board
            int x = boardX;
            if (board.whiteAtBottom) {
                // Columns run left to right only with white at the bottom; otherwise square 0
                // sits at the right, as in toBoardIndex.
                x += squareSize * (square % 8);
            } else {
                x += squareSize * (7 - (square % 8));
            }
            // With squareSize 60, boardX 0 and white at the bottom, square 10 gives 60*2 + 30 =
            // 150.
            return x + squareSize / 2;
        }
    }

    /**
     * Returns the y pixel of a square's center, mirroring getPixelX.
     */
    public final int getPixelY(int square) {
        if (square > 63) { // captured pieces
            if (horizontal) {
                // Slot 2 of either column, with squareSize 60 and boardY 0, is centered at 60 + 30
                // + 120 = 210.
                return boardY + squareSize + squareSize / 2 + (square & 0x3f) % 6 *
                        squareSize;
            } else {
                if (square <= 69)
                    return boardY + boardSize + squareSize / 2 + squareSize / 4;
                else
                    return boardY - squareSize / 2 - squareSize / 4;
            }
        } else {
            int y = boardY;
            if (board.whiteAtBottom) {
                y += squareSize * (square / 8);
            } else {
                // Row 0 of the squares is drawn at the bottom unless white is at the bottom.
                y += squareSize * (7 - (square / 8));
            }
            // With squareSize 60 and boardY 0, square 10 gives 90 with white at the bottom and
            // 60*6 + 30 = 390 otherwise.
            return y + squareSize / 2;
        }
    }

    // updates pieces from the chessboard state by detecting changes
    public void updatePieces() {
        // Brings the on-screen pieces in line with the board in several ordered passes under the
        // holder lock. Removing mismatched pieces first lets a piece that left one square be
        // reused at its new square, which makes a normal move animate across the board.
        if (!ready)
            return;
        synchronized (holder) {
            dirty = true;
            // detect captured pieces from the board
            for (int x = 0; x < 8; x++) {
                for (int y = 0; y < 8; y++) {
                    // pieces is indexed by screen column and row; the square under the top-left
                    // pixel of each cell gives the board index, so orientation is handled by
                    // toBoardIndex.
                    int square = screenToSquare(boardX + x * squareSize, boardY + y *
                            squareSize);

                    if (pieces[x][y] != null &&
                            pieces[x][y].piece != board.pieceAt(square)) {
                        // Any piece that no longer matches its square goes to the captured pool; a
                        // space from pieceAt means the square is empty.
                        capturedPieces.add(pieces[x][y]);
                        pieces[x][y] = null;
                    }
                }
            }
            // Detect captured dragged pieces
            if (board.dragPiece == ' ' && draggedPiece != null) {
                // When the board no longer reports a dragged piece, the dragged object joins the
                // pool so it can be reused or sent to the pile.
                capturedPieces.add(draggedPiece);
                draggedPiece = null;
            }
            // Detect pieces changes
            for (int x = 0; x < 8; x++) {
                for (int y = 0; y < 8; y++) {
                    int square = screenToSquare(boardX + x * squareSize, boardY + y *
                            squareSize);
                    // Empty squares and cells outside the board need no piece.
                    if (square == -1 || board.pieceAt(square) == ' ')
                        continue;
                    // If there is a piece in the square but not in
                    // chessboardview load another piece
                    if ((pieces[x][y] == null || pieces[x][y].piece != board.pieceAt(square))) {
                        // Make animation of the piece if it is not being
                        // dragged
                        if (board.dragPiece == ' ' || square != board.selectedSquare) {
                            // The square the drag started from is skipped while a drag is in
                            // progress, so the piece is not shown both there and under the
                            // pointer.
                            AnimatedPiece p = obtainCapturedPiece(board.pieceAt(square));
                            pieces[x][y] = p;
                        }
                    }
                    if (pieces[x][y] != null) {
                        // Every board piece, new or kept, is told to move to its cell's top-left
                        // corner at the board's speed; pieces already there are targeted the same
                        // way.
                        pieces[x][y].animateTo(boardX + x * squareSize, boardY + y *
                                squareSize, 0, 1, board.speed);
                    }
                }
            }
            // load new dragged piece
            if (board.dragPiece != ' ' && draggedPiece == null) {
                // A drag that has just started gets its piece from the pool, or a new one from the
                // pile point.
                draggedPiece = obtainCapturedPiece(board.dragPiece);
            }
            // animates captured pieces
            for (AnimatedPiece piece : capturedPieces) {
                // Whatever is left in the pool animates to the pile point just right of the board,
                // the spot obtainCapturedPiece also starts new pieces from.
                piece.animateTo(boardX + boardSize + squareSize, boardY + squareSize * 4 - squareSize / 2, 0,
                        1, board.speed);
            }
        }
    }

    /**
     * Reads the layout attributes, registers for surface callbacks and connects the input handler;
     * the board itself comes later through setChessBoard.
     */
    public ChessBoard2d(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read without a namespace, and only the exact string "true" turns a mode
        // on.
        String v = attrs.getAttributeValue(null, "setup");
        setupMode = (v != null && v.equals("true"));
        String h = attrs.getAttributeValue(null, "horizontal");
        horizontal = (h != null && h.equals("true"));
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        holder = getHolder();
        holder.addCallback(this);
        // Touch events are routed now, while the key listener is attached in setChessBoard.
        inputHandler = new BoardInputHandler(this);
        inputHandler.pointerListener = this;
        inputHandler.view.setOnTouchListener(inputHandler);
    }

    // Thread for updating the surface, can end
    @Override
    public void run() {
        // Draw loop that runs until surfaceDestroyed clears running, redrawing whenever dirty is
        // set.
        while (running) {
            if (dirty) {
                Canvas canvas = null;
                try {
                    canvas = holder.lockCanvas(null);
                    synchronized (holder) {
                        // Only board and captured pieces count as animating; the dragged piece is
                        // redrawn because dragging sets dirty.
                        boolean animating = false;
                        for (int x = 0; x < 8; x++) {
                            for (int y = 0; y < 8; y++) {
                                if (pieces[x][y] != null &&
                                        pieces[x][y].isAnimating())
                                    animating = true;
                            }
                        }
                        for (AnimatedPiece piece : capturedPieces) {
                            if (piece.isAnimating())
                                animating = true;
                        }
                        // Clearing dirty before drawing means the frame in which the last
                        // animation finishes is still drawn once.
                        if (!animating)
                            dirty = false;
                        drawBoard(canvas);
                    }
                } finally {
                    // lockCanvas may return null; drawBoard ignores a null canvas and only a
                    // locked canvas is posted back.
                    if (canvas != null) {
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
            } else if(!dragging){
                // Idle polling every 20 ms keeps the thread light until updatePieces or a drag
                // sets dirty.
                try {
                    Thread.sleep(20);
                } catch (final InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Must be called after construction and before the surface becomes ready, because drawing and
     * input read board.
     */
    public void setChessBoard(BoardView chessBoardView) {
        this.board = chessBoardView;
        inputHandler.boardView = chessBoardView;
        inputHandler.view.setOnKeyListener(inputHandler);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A new thread is started for each created surface, since a finished Java thread cannot be
        // restarted.
        running = true;
        drawThread = new Thread(this);
        drawThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stops the loop and waits for the thread to end, retrying after interrupts, so no drawing
        // reaches the surface once this returns.
        running = false;
        for (boolean retry = true; retry; ) {
            try {
                drawThread.join();
                retry = false;
            } catch (final InterruptedException e) {
            }
        }
    }

    // draw a generic arrow
    public final void drawArrow(Canvas canvas, int m, Paint p) {
        // Decodes the packed move into from- and to-squares and draws a shaft between their
        // centers with a two-line head.
        int from = (m >>> 6) & 0x3f;
        int to = m & 0x3f;
        float fromX = getPixelX(from);
        float fromY = getPixelY(from);
        float toX = getPixelX(to);
        float toY = getPixelY(to);
        double angle = Math.atan2(toY - fromY, toX - fromX);
        // The tip is pulled back 0.3 squares along the arrow so it stops short of the target's
        // center; with from equal to to, the angle is 0 and the short shaft points left.
        toX -= Math.cos(angle) * (squareSize * 0.3);
        toY -= Math.sin(angle) * (squareSize * 0.3);
        canvas.drawLine(fromX, fromY, toX, toY, p);
        // The head lines are 0.25 squares long at plus and minus 2.4 radians from the arrow
        // direction, so both point back toward the start.
        canvas.drawLine(toX, toY, (float) (toX + Math.cos(angle - 2.4) *
                (squareSize * 0.25)), (float) (toY + Math.sin(angle - 2.4) *
                (squareSize * 0.25)), p);
        canvas.drawLine(toX, toY, (float) (toX + Math.cos(angle + 2.4) *
                (squareSize * 0.25)), (float) (toY + Math.sin(angle + 2.4) *
                (squareSize * 0.25)), p);
    }


    /**
     * Outside setup mode the view is made square, sized by its height when horizontal and by its
     * width otherwise.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!setupMode) {
            int width;
            if (horizontal)
                width = getMeasuredHeight();
            else
                width = getMeasuredWidth();
            setMeasuredDimension(width, width);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        // The old size is kept so loadBitmaps can tell whether the bitmaps must be rebuilt; on the
        // first call it is -1, so they always are.
        int oldSquareSize = squareSize;
        synchronized (holder) {
            // Integer division can leave a few pixels, which centering absorbs: width 1080 and
            // height 1500 give squareSize 135, boardX 0 and boardY 210.
            if (horizontal)
                squareSize = height / 8;
            else
                squareSize = width / 8;
            boardSize = squareSize * 8;
            // A horizontal setup board is pushed to the right edge, leaving room on the left for
            // the spare columns.
            if (setupMode && horizontal)
                boardX = width - boardSize;
            else
                boardX = (width - boardSize) / 2;
            boardY = (height - boardSize) / 2;
        }
        surfaceReady = true;

        // reloads bitmaps if surface size has changed
        loadBitmaps(oldSquareSize != squareSize);

        // Pieces are re-targeted to the new square positions, so a size change also animates them
        // into place.
        updatePieces();
    }

}
