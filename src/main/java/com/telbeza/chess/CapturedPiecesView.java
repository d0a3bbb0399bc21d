/*
 * Draws the captured-piece counts as a strip of square tiles, sized so that eight of them fill the
 * view's long side. Each tile is cut from a piece-set image scaled to six pieces across and two
 * colour rows. The bitmaps are reallocated in onMeasure when the tile size changes and refilled in
 * onDraw while the static bitmapsDirty flag is set, and that flag is shared by all instances. For
 * each piece type, the sign of the board's count picks the colour row and the end of the strip the
 * tile is placed at, and its absolute value is drawn as a number on the tile.
 */
package com.telbeza.chess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.talvafen.android.R;

import ui.BoardView;
import ui.DrawableLoader;

public class CapturedPiecesView extends View {
	public BoardView board;
	/**
	 * -1 until the first measure, so that measure always differs from it.
	 */
	public int squareSize = -1;
	public boolean drawBackground = false;
	public boolean horizontal;
	public int width, height;
	
	public Paint piecePaint;
	public Paint textPaint;
	public Rect srcRect;
	public Rect dstRect;
	public Rect textBounds;
	
	public CapturedPiecesView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		horizontal = "true".equals(attrs.getAttributeValue(null, "horizontal"));
		
		piecePaint = new Paint();
		piecePaint.setFlags(Paint.FILTER_BITMAP_FLAG);
		piecePaint.setColor(Color.WHITE);
		piecePaint.setStrokeCap(Paint.Cap.ROUND);
		
		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		
		srcRect = new Rect();
		dstRect = new Rect();
		textBounds = new Rect();
	}
	
	public Bitmap pieceSet;
	public Bitmap darkSquare;
	
	public static boolean bitmapsDirty = true;
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int oldSize = squareSize;
		
		if (horizontal) {
			height = getMeasuredHeight();
			// A height of 400 px gives 50 px tiles, and the view is narrowed to one tile wide.
			squareSize = height/8;
			width = squareSize;
		} else {
			width = getMeasuredWidth();
			squareSize = width/8;
			height = squareSize;
		}
		
		setMeasuredDimension(width, height);
		
		// No bitmaps are made for a zero tile size, which happens when the view is under 8 px
		// long, because Bitmap.createBitmap rejects zero dimensions.
		if ((pieceSet == null) || (oldSize != squareSize)) {
			if (squareSize != 0) {
				pieceSet = Bitmap.createBitmap(squareSize*6, squareSize*2, Bitmap.Config.ARGB_8888);
				darkSquare = Bitmap.createBitmap(squareSize, squareSize, Bitmap.Config.RGB_565);

				bitmapsDirty = true;
			}
		}
	}
	
	@Override
	public void onDraw(Canvas canvas) 
	{
		if (board != null && pieceSet != null) {
			if (bitmapsDirty) {
				Drawable pieceSetDrawable = DrawableLoader.load(this.getContext(), "piece_set.png", R.drawable.piece_set);
				pieceSetDrawable.setBounds(0, 0, squareSize*6, squareSize*2);
				// The piece bitmap is cleared first, so transparent parts of the new drawing don't
				// keep pixels from an earlier fill.
				pieceSet.eraseColor(Color.TRANSPARENT);
				pieceSetDrawable.draw(new Canvas(pieceSet));
				
				Drawable darkSquareDrawable = DrawableLoader.load(this.getContext(), "dark_square.png", R.drawable.dark_square);
				darkSquareDrawable.setBounds(0, 0, squareSize, squareSize);
				darkSquareDrawable.draw(new Canvas(darkSquare));
				
				bitmapsDirty = false;
			}
			
			// Slots already used at each end of the strip, with group 0 filling from the bottom or
			// left and group 1 from the top or right.
			int rowNumber[] = {0, 0};
			for(int i = 0; i < 6; i++) {
				if (board.getCapturedCount(i) != 0) {
					// A positive count uses the second colour row of the piece set, and zero or
					// negative counts use the first.
					int colorId = (board.getCapturedCount(i) > 0) ? 1 : 0;
						
					srcRect.set(0, 0, squareSize, squareSize);
					int drawLeft = 0;
					int drawTop = 0;
					// With 50 px tiles in a 400 px tall strip, the first group-0 tile gets a top
					// of 350 and the second a top of 300.
					if ((board.getCapturedCount(i) > 0) != board.whiteAtBottom) {
						if (horizontal) {
							drawTop = height-(rowNumber[0]+1)*squareSize;
						} else {
							drawLeft = rowNumber[0]*squareSize;
						}
						rowNumber[0]++;
					} else {
						if (horizontal) {
							drawTop = rowNumber[1]*squareSize;
						} else {
							drawLeft = width-(rowNumber[1]+1)*squareSize;
						}
						rowNumber[1]++;
					}
					
					dstRect.set(drawLeft, drawTop, drawLeft+squareSize, drawTop+squareSize);
					
					if (drawBackground) {
						srcRect.set(0, 0, squareSize, squareSize);
						canvas.drawBitmap(darkSquare, srcRect, dstRect, piecePaint);
					}
					
					// Piece type i is column i of the sheet, so i = 2 with colorId 1 copies the
					// area from (100,50) to (150,100) for 50 px tiles.
					srcRect.set(i*squareSize, colorId*squareSize, (i+1)*squareSize, (colorId+1)*squareSize);
					
					canvas.drawBitmap(pieceSet, srcRect, dstRect, piecePaint);
					
					String strength = String.valueOf(Math.abs(board.getCapturedCount(i)));
					textPaint.setTextSize(squareSize/3);
					textPaint.getTextBounds(strength, 0, strength.length(), textBounds);
					// textBounds.top minus bottom is negative, so the baseline lands half the text
					// height below the tile's middle, which centres the digits vertically at its
					// left edge.
					canvas.drawText(strength, drawLeft, drawTop+(squareSize/2)-(textBounds.top-textBounds.bottom)/2, textPaint);
				}
				
			}
			
		}
	}
	
	public void setChessBoard(BoardView board)
	{
		this.board = board;
		// postInvalidate lets this be called off the UI thread.
		postInvalidate();
	}
	
	public void setDrawBackground(boolean drawBackground)
	{
		// This doesn't invalidate the view, so the change shows on the next redraw.
		this.drawBackground = drawBackground;
	}
}
