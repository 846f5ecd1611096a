package afzkl.development.libsubtitle;

import afzkl.development.libmedia.VideoSurface;
import afzkl.development.libsubtitle.parser.VobSubParser;
import afzkl.development.libsubtitle.vobsub.VobSubLine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

/**
 * Displays the lines of a {@link SubtitleTrack} in sync with a video.
 * Pass a {@link SubtitleTrack} to the start method which will parse the data and start displaying the subtitles
 * from the queue.
 */
public class SubtitleView extends View implements SubtitleParser.ParserEventListener {
	
	/**
	 * Interface definition for a callback when parsing is started or an error occured.
	 */
	public static interface OnSubtitleListener
	{
		/**
		 * Called when the parsing process is started and ends up in a queue. Therefore 
		 * this is a safe area to show a loading indicator.
		 */
		public void onParsingStarted();
		/**
		 * Called when an exception is thrown from the parsing process.
		 * @param ex The thrown exception
		 */
		public void onParserErrorOccured(Exception ex);
	}
	
	/**
	 * The factor to scale the .SUB image in size.
	 */
	private float mScale = 1f;
	
	/**
	 * The track to parse and display
	 */
	private SubtitleTrack mTrack;
	/**
	 * The queue holding all subtitle lines ordered by time.
	 */
	private SubtitleQueue mQueue;
	/**
	 * The subtitle parser to decode the subtitle file.
	 */
	private SubtitleParser mParser;
	
	/**
	 * The video to get the current playback position from
	 */
	private VideoSurface mMediaPlayer;
	/**
	 * A handler to post requests to the main threads handler loop.
	 */
	private Handler mHandler;
	/**
	 * A offset which is added to the current video time.
	 */
	private int mSubtitleOffset = 0;
	
	/**
	 * The text which contains the currently visible subtitle lyrics.
	 */
	private Editable mTextLines = null;
	/**
	 * A bitmap containing the currently rendered vobsub bitmap.
	 */
	private Bitmap mImageLines = null;
	
	/**
	 * The paint objects responsible for the subtitle lyrics and their border
	 */
	private TextPaint mTextPaint, mTextBorderPaint; 
	/**
	 * Paint object for the subtitle bitmap of vobsub subtitles.
	 */
	private Paint mImagePaint;
	/**
	 * The typeface to use for the texts.
	 */
	private Typeface mTypeface;
	/**
	 * The size of the shadow effect around the text
	 */
	private float mShadowSize;
	/**
	 * The offset of the shadow in pixels
	 */
	private float mShadowOffset = 0;
	
	/**
	 * The offset of the subtitle lyrics displayed from the bottom in pixels.
	 */
	private int mOffsetBottom = 40;
	/**
	 * The padding of the subtitle lyrics to the left and right side.
	 */
	private int mPaddingSides = 20;
	
	/**
	 * The color of the typeface
	 */
	private int mTextColor;
	/**
	 * The color of the border around the texts
	 */
	private int mBorderColor;
	/**
	 * The thickness of the border.
	 */
	private int mBorderThickness;
	/**
	 * State variable to determine if subtitle text should have a border.
	 */
	private boolean mBorderEnabled;
	/**
	 * State variable to determine if subtitle text should have a shadow effect.
	 */
	private boolean mShadow;
	
	/**
	 * The size of the subtitle lyrics text in pixels
	 */
	float mTextSize;
	private OnSubtitleListener mListener;

	private String mCharset = null;
	
	/**
	 * The mSubtitleLoop displays the found or stored subtitle according to the given index
	 * and currently playing side.
	 */
	Runnable mSubtitleLoop = new Runnable() {
	
		// Index of the line last rendered; -1 forces the first displayed line to be rendered.
		private int lastIndex = -1;
	
		@Override
		public void run() {
			if (mQueue != null)
			{
				int currentPos = mMediaPlayer.getCurrentPosition();
				if (mQueue.isDisplayedNow(currentPos))
				{
					//Smallest time passed to next subtitle line. ~25fps
					long nextTime = 40;
					
					// Rendering is repeated only when the line changes, except while lines
					// overlap, where the combined text depends on the current time, and when a
					// seek or a new track has cleared the lines.
					if (lastIndex != mQueue.getCurrentIndex() || mQueue.isOverlapping()
							|| (mTextLines == null && mImageLines == null))
					{
						lastIndex = mQueue.getCurrentIndex();
						
						SubtitleLine currentSubtitleLine = mQueue.getCurrentLine();
						if (currentSubtitleLine instanceof VobSubLine)
						{
							// A VobSubLine is taken to come from a VobSubParser; the cast fails
							// for any other sub-parser.
							VobSubParser p = (VobSubParser)mParser.getSubParser();
							try
							{
								// On a decode failure the previous bitmap stays on screen.
								mImageLines = p.decodeFrame((VobSubLine)currentSubtitleLine);
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
							}
						}
						else if(mQueue.isOverlapping() && currentPos >= mQueue.getNextStart()) {
							SubtitleLine currentLine = mQueue.getCurrentLine();
							SubtitleLine nextLine = mQueue.getLine(mQueue.getCurrentIndex() + 1);
							if (nextLine != null) {
								// The cast depends on Html.fromHtml returning an Editable builder.
								mTextLines = (Editable) Html.fromHtml(currentLine.subtitleLines+"<br>"+nextLine.subtitleLines);
							}
							else {
								mTextLines = (Editable) Html.fromHtml(currentLine.subtitleLines);
							}
						}
						else
						{
							mTextLines = (Editable) Html.fromHtml(mQueue.getCurrentLine().subtitleLines);
						}
	
						//Calling invalidate to delegate the onDraw() method.
						invalidate();
					}
					
					//Schedule a new run of this runnable
					if (mQueue.isOverlapping())
					{
						//During overlapping subtitles reschedule almost instantly
						mHandler.postDelayed(this, 100);
					}
					else if (mQueue.getCurrentEnd() - currentPos > nextTime * 25)
					{
						//If there is time to next line, just do nothing and schedule later.
						mHandler.postDelayed(this, nextTime * 25);
					}
					else
					{
						//Schedule a timing corresponding to the end time of current subtitle line,
						//rounded up so that the last millisecond is not polled without a pause.
						mHandler.postDelayed(this, (mQueue.getCurrentEnd() - currentPos + 1) / 2);
					}
				}
				else
				{
					// Outside a display window the queue index is moved toward the current time
					// one step per run, and the loop reposts at once until a line matches or it
					// must wait.
					boolean doIncrease = mQueue.needIncrease(currentPos);
					
					if (!doIncrease)
					{
						if (!mQueue.needDecrease(currentPos))
						{
							//If there is a little time (which is the case), come back later and reschedule this again.
							mHandler.postDelayed(this, 40);
							return;
						}
						else
						{
							// The old text is cleared before the index moves, so a stale line is
							// never shown against the new position.
							clearLines();
							//DECREASE
							mQueue.decreaseIndex();
						}
					}
					else
					{
						clearLines();
						//INCREASE
						if (!mQueue.increaseIndex())
						{
							//We are the end of the list, no more to do
							//Schedule anyway to clear up rest lines.
							mHandler.postDelayed(this, 1000);
							return;
						}
					}
					
					//Searched and found time
					mHandler.post(this);
				}
			}
		}
	};
	
	/**
	 * Creates a new instance of the subtitle view. Please be aware that the view will be not visible at the beginning.
	 * @param context The context to use for displaying and resources.
	 * @param attrs The attributes to apply
	 * @param defStyle The default style to apply
	 */
	public SubtitleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Creates a new instance of the subtitle view. Please be aware that the view will be not visible at the beginning.
	 * @param context The context to use for displaying and resources.
	 * @param attrs The attributes to apply
	 */
	public SubtitleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * Creates a new instance of the subtitle view. Please be aware that the view will be not visible at the beginning.
	 * @param context The context to use for displaying and resources.
	 */
	public SubtitleView(Context context) {
		this(context, null);
	}
	
	/**
	 * Called from within the constructor.
	 * 
	 * Creates a new handler and initializes the drawing paint for the subtitle-view.
	 */
	private void init()
	{
		// Created on the constructing thread, so the view must be built on the main looper for the
		// loop and invalidate calls to run there.
		mHandler = new Handler();
		mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		mTextBorderPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		mImagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		mTextPaint.setAntiAlias(true);
		mTextBorderPaint.setAntiAlias(true);
		mTextBorderPaint.setStyle(Paint.Style.STROKE);
		// 2 dp converted to pixels, so the shadow keeps the same visual offset across densities.
		mShadowOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getContext().getResources().getDisplayMetrics());
		
		setTextColor(Color.WHITE);
		// Text size comes before the border thickness it scales from; setTextSize reapplies the
		// current thickness.
		setTextSize(17);
		setTypeface(Typeface.DEFAULT_BOLD);
		setBorderColor(Color.BLACK);
		setBorderEnabled(true);
		setLocationBottom(20);
		setPaddingSides(20);
		setShadowEnabled(true);
	}
	
	/**
	 * Sets the {@link OnSubtitleListener} listener for this instance.
	 * @param listener The listener to call on operations done.
	 */
	public void setListener(OnSubtitleListener listener)
	{
		this.mListener = listener;
	}
	
	/**
	 * Sets the {@link VideoSurface} to synchronize the subtitle display.
	 * @param videoPlayer The {@link VideoSurface} to synchronize.
	 */
	public void setMediaPlayer(VideoSurface videoPlayer)
	{
		this.mMediaPlayer = videoPlayer;
	}
	
	/**
	 * Sets the subtitle offset in milliseconds, which is applied on
	 * each playing sub line.
	 * @param offset The time in milliseconds to add/subtract (+/-) from each subtitle line time stamps.
	 */
	public void setSubtitleOffset(int offset)
	{
		this.mSubtitleOffset = offset;
		if (mQueue != null)
			mQueue.setSubtitleOffset(mSubtitleOffset);
	}
	
	/**
	 * Gets the current removed or added from subtitle time.
	 * @return The current subtitle offset in milliseconds.
	 */
	public int getSubtitleOffset()
	{
		return mSubtitleOffset;
	}

	/**
	 * Draw this view, design and layout the subtitle lyrics or pictures.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mTextLines != null)
		{
			if (mShadow)
			{
				if (mBorderEnabled)
				{
					// With a border, the shadow goes on the stroke layer underneath, so the fill
					// is not shadowed twice.
					mTextBorderPaint.setShadowLayer(mShadowSize, mShadowOffset, mShadowOffset, Color.BLACK);
					mTextPaint.setShadowLayer(0, 0, 0, Color.BLACK);
				}
				else
				{
					mTextPaint.setShadowLayer(mShadowSize, mShadowOffset, mShadowOffset, Color.BLACK);
					mTextBorderPaint.setShadowLayer(0, 0, 0, Color.BLACK);
				}
				
			}
			else
			{
				mTextPaint.setShadowLayer(0, 0, 0, Color.BLACK);
				mTextBorderPaint.setShadowLayer(0, 0, 0, Color.BLACK);
			}
				
			
			// Width excludes both side paddings; if the view is narrower than twice the padding
			// this width goes negative.
			StaticLayout layout = new StaticLayout(mTextLines, mTextPaint, getWidth() - (mPaddingSides * 2), Layout.Alignment.ALIGN_CENTER, 1, 0, true);
			// The border copy drops color spans so the stroke keeps mBorderColor instead of taking
			// each span's text color.
			StaticLayout borderLayout = new StaticLayout(removeColorFormatBorder(mTextLines), mTextBorderPaint, getWidth() - (mPaddingSides * 2), Layout.Alignment.ALIGN_CENTER, 1, 0, true);
			
			// Shifts the origin so the block's bottom sits mOffsetBottom pixels above the view's
			// bottom edge.
			canvas.translate(mPaddingSides, getHeight() - layout.getHeight() - (mOffsetBottom));
			if(mBorderEnabled)
				borderLayout.draw(canvas);
			layout.draw(canvas);
		}
		else if(mImageLines != null)
		{
			// The bitmap is centered horizontally and scaled by mScale, computed in
			// calculateScaleFactor.
			final int centerHorizontal = getWidth() / 2;
			final int imageHeight = (int)(mImageLines.getHeight() * mScale);
			final int imageWidth = (int)(mImageLines.getWidth() * mScale);
			
			Rect rect = new Rect();
			rect.top = getHeight() - imageHeight - mOffsetBottom;
			rect.left = centerHorizontal - imageWidth / 2;
			rect.right = rect.left + imageWidth;
			rect.bottom = rect.top + imageHeight;
			canvas.drawBitmap(mImageLines, null, rect, mImagePaint);
		}	
	}
	
	/**
	 * Sets the {@link Typeface} to apply to the texts.
	 * @param typeface The typeface to render the text with.
	 */
	public void setTypeface(Typeface typeface)
	{
		this.mTypeface = typeface;
		mTextPaint.setTypeface(mTypeface);
		mTextBorderPaint.setTypeface(mTypeface);
		invalidate();
	}
	
	/**
	 * Sets the color of the subtitle.
	 * @param intColor The integer color to use.
	 */
	public void setTextColor(int intColor)
	{
		this.mTextColor = intColor;
		mTextPaint.setColor(mTextColor);
		invalidate();
	}
	
	/**
	 * Sets the border color for the text.
	 * @param intColor The integer color to use.
	 */
	public void setBorderColor(int intColor)
	{
		this.mBorderColor = intColor;
		mTextBorderPaint.setColor(mBorderColor);
		invalidate();
	}
	
	/**
	 * Enables the border if available for displaying text.
	 * @param enable True to enable
	 */
	public void setBorderEnabled(boolean enable)
	{
		this.mBorderEnabled = enable;
		invalidate();
	}
	
	/**
	 * Sets the text size in SP (Scalable Pixels).
	 * @param sp The text size in scalable pixels.
	 */
	public void setTextSize(float sp)
	{
		this.mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
		mTextPaint.setTextSize(mTextSize);
		mTextBorderPaint.setTextSize(mTextSize);
		// Shadow radius follows the text size, for example 40 px text gives a 3.2 px radius.
		mShadowSize = mTextSize * 0.08f;
		setBorderThickness(mBorderThickness);
		invalidate();
	}
	
	/**
	 * Enables the shadow effect around the text.
	 * @param enable True to enable the shadow effect.
	 */
	public void setShadowEnabled(boolean enable)
	{
		this.mShadow = enable;
		invalidate();
	}
	
	/**
	 * Sets the text border thickness size to the given value.
	 * @param value A value from 0 to 100 for the thickness of the border
	 */
	public void setBorderThickness(int value)
	{
		mBorderThickness = value;
		// Stroke width is a quarter of the text size times value/100; for 40 px text and value 50
		// that is 40 * 0.5 * 0.25 = 5 px.
		float bSize = mTextSize * (value / 100f) * 0.25f;
		mTextBorderPaint.setStrokeWidth(bSize);
		
		invalidate();
	}
	
	/**
	 * Sets the bottom offset in device pixels (px) directly from display.
	 * @param offset The vertical offset in px from bottom screen border.
	 */
	public void setLocationBottomPx(int offset)
	{
		this.mOffsetBottom = offset;
		invalidate();
	}
	
	/**
	 * Sets the bottom offset in device independent pixels (dip/dp).
	 * @param offset The vertical offset in dp from bottom screen border.
	 */
	public void setLocationBottom(int offset)
	{
		this.mOffsetBottom = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, offset, getResources().getDisplayMetrics());
		invalidate();
	}
	
	/**
	 * Sets the padding from left and right side of the screen to the subtitle in 
	 * device independent pixels (dip/dp).
	 * @param padding The padding to left and right in dp.
	 */
	public void setPaddingSides(int padding)
	{
		this.mPaddingSides = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, getResources().getDisplayMetrics());
		invalidate();
	}
	
	/**
	 * Sets the charset encoding name to use for parsing the subtitle.
	 * @param charset The charset to use.
	 */
	public void setForcedCharset(String charset)
	{
		mCharset = charset;
	}
	
	/**
	 * Starts to parse and display the given {@link SubtitleTrack} instance.
	 * Please bind the {@link SubtitleView.OnSubtitleListener} to determine when parsing 
	 * is starting and possibly running a progress-bar.
	 * @param trackInfo The track to parse.
	 */
	public void start(SubtitleTrack trackInfo)
	{
		mHandler.removeCallbacks(mSubtitleLoop);
		// The same track object with a filled queue restarts display without reparsing; any other
		// track, or null, starts a fresh parse and drops the old queue.
		if (trackInfo != null && trackInfo == mTrack && mQueue != null && mQueue.size() > 0)
		{
			Log.d("libsubtitle", "Subtitle already loaded in queue, start displayer.");
			onStartDisplayer(this.mQueue);
		}
		else
		{
			Log.d("libsubtitle", "Subtitle not laoded, start parsing.");
			this.mTrack = trackInfo;
			// The queue stays null until the parser hands a new one to onStartDisplayer, so the
			// loop does nothing in the meantime. The old track's text goes at once, so the new
			// queue's first line is rendered whatever index the old one had.
			this.mQueue = null;
			clearLines();
			// The previous parser is cancelled and cut off, so its late lines never reach this view.
			if (this.mParser != null) {
				this.mParser.cancel();
				this.mParser.setParserEventListener(null);
			}
			this.mParser = new SubtitleParser(mTrack);
			this.mParser.setParserEventListener(this);
			this.mParser.start(mCharset);
			
			if (this.mListener != null)
				this.mListener.onParsingStarted();
		}
	}
	
	/**
	 * Simply pauses the background subtitle displaying loop. Do this whenever you
	 * pause your video playback.
	 */
	public void pause()
	{
		mHandler.removeCallbacks(mSubtitleLoop);
	}

	/**
	 * Simply stops all operations and removes subtitle lyrics.
	 */
	public void stop()
	{
		if (mParser != null)
			mParser.cancel();
		mHandler.removeCallbacks(mSubtitleLoop);
		// Dropping the queue makes any loop run still pending exit without drawing.
		mQueue = null;
		clearLines();
	}
	
	/**
	 * Handles the displaying process and needs to be executed after the video
	 * has seeked to another position.
	 * @param currentPosition The new position in milliseconds.
	 */
	public void seekTo(long currentPosition)
	{
		if (mQueue != null)
			mQueue.seekTo(currentPosition);
	}
	
	/**
	 * Calculates the factor to scale the subtitle vobsub image during paint process.
	 * Called when parsing has finished and at each size change.
	 */
	private void calculateScaleFactor()
	{
		if (mParser == null || mParser.getSubParser() == null)
			return;
		if (mParser.getSubParser() instanceof VobSubParser)
		{
			VobSubParser p = (VobSubParser) mParser.getSubParser();
			// Without a known image width there is nothing to scale by, so the previous scale is
			// kept.
			if (p.getWidestImageWidth() <= 0)
				return;
			float screenWidth = getWidth();
			float sFactor;
			float imageWidth = p.getWidestImageWidth();

			// scale image according to width of subtitle frame image;
			// fall back to the display width if the view has no size yet
			if (screenWidth <= 0)
			{
				screenWidth = getResources().getDisplayMetrics().widthPixels;
			}
			// The widest image fills 80% of the width; for a 720 px image on a 1080 px screen the
			// factor is 1.2.
			sFactor = (float) ((screenWidth / imageWidth) * 0.80);

			// prevent upscaling on wide screens
			mScale = sFactor;
			// Only screens at least 800 px wide cap the scale at 1; narrower screens may still
			// enlarge images.
			if (screenWidth >= 800 && mScale > 1)
				mScale = 1;
			Log.d("libsubtitle", "Scale: " + mScale);
		}
	}
	
	/**
	 * Clears up all .SUB and .SRT subtitle lines.
	 */
	public void clearLines()
	{
		mTextLines = null;
		mImageLines = null;
		invalidate();
	}
	
	@Override
	public void onStartDisplayer(SubtitleQueue queue) {
		this.mQueue = queue;
		// Reapplies the stored offset to the new queue, which knows nothing of offsets set before
		// it existed.
		setSubtitleOffset(mSubtitleOffset);
		// Posted rather than run directly, so the loop always runs on the handler's thread.
		mHandler.post(mSubtitleLoop);
	}

	@Override
	public void onErrorOccured(Exception e) {
		e.printStackTrace();
		this.mQueue = null;
		if (this.mListener != null)
			this.mListener.onParserErrorOccured(e);
	}
	
	@Override
	public void onParserFinished(boolean wasCancelled) {
		if (wasCancelled)
			mQueue = null;
		
		calculateScaleFactor();
		// Aligns the queue index with the current playback position once parsing is complete.
		seekTo(mMediaPlayer.getCurrentPosition());
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		calculateScaleFactor();
	}
	
	/**
	 * Helper method which removes the color from the spanned text.
	 * @param text The text to remove the color spans from.
	 * @return A copy of the text without foreground color spans.
	 */
	private static Spanned removeColorFormatBorder(Spanned text)
	{
		SpannableStringBuilder spannable = new SpannableStringBuilder(text);
		ForegroundColorSpan[] spans = spannable.getSpans(0, text.length(), ForegroundColorSpan.class);
		for (ForegroundColorSpan span : spans)
			spannable.removeSpan(span);
		
		return spannable;
	}
}
