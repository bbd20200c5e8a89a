/*
 * An Android View that plays an RTSP stream. play() creates a Get_RTSP session and a
 * PlayAsyncTask, which connects over UDP or TCP according to _rtspInfo.type. That task decodes
 * H.264 through the native Decode into _pixelBytes and calls postInvalidate. onDraw copies the
 * buffer into an RGB_565 bitmap and scales it into _screenRect. Audio is 8 kHz mono PCM: over UDP
 * a separate AudioAsyncTask plays it, and over TCP it is interleaved in the play loop. setRtspInfo
 * must run before play().
 */
package com.example.lx520sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.nio.ByteBuffer;

public class VideoPlay extends View {

	private RtspInfo _rtspInfo;
	private Get_RTSP _rtsp;

	/**
	 * Runs only for UDP sessions with audio. PlayAsyncTask starts it once the connection is made,
	 * and stopping it is what closes the session.
	 */
	class AudioAsyncTask extends AsyncTask<Void, Void, Void> {
		
		private volatile boolean _stopped = false;		
		public void stop()
		{
			_stopped = true;
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			
			int iAudioMinBuf = AudioTrack.getMinBufferSize(8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			AudioTrack aTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
					8000, 
					AudioFormat.CHANNEL_CONFIGURATION_MONO, 
					AudioFormat.ENCODING_PCM_16BIT, 
					iAudioMinBuf, 
					AudioTrack.MODE_STREAM);
			aTrack.play();
			// Ends only after stop() is called or when _rtsp is null. A null pcm is skipped and
			// the loop polls again.
			while(_stopped == false && _rtsp != null)
			{
				byte[] pcm = _rtsp.UDP_Recv_Audio_Decode();
				if(pcm != null)
					aTrack.write(pcm, 0, pcm.length);
			}
			aTrack.release();
			
			return null;
		}
		/**
		 * Closes the session here because, whenever this task exists, PlayAsyncTask leaves the
		 * closing to it.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(_rtsp != null)
				_rtsp.CloseRtsp();
		}
	}
	
	class PlayAsyncTask extends AsyncTask<Void, Void, Void> {
		private volatile boolean _stopped = false;
		private AudioTrack _audioTrack;
		private int _audioBufferSize;
		private Get_RTSP.MediaData _mediaData;
		public void stop()
		{
			_stopped = true;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Without a session nothing is set up or decoded. _rtspInfo must already be set.
			if(_rtsp == null)
				return null;
			switch(_rtspInfo.type)
			{
			case 0:	// UDP
				_rtsp.InitRtspUdpWithUserName(_rtspInfo.username, 
						_rtspInfo.password, 
						_rtspInfo.ip, 
						_rtspInfo.port, 
						_rtspInfo.pipe, 
						_rtspInfo.audio);
				H264Init(0, 0);
				// THREAD_POOL_EXECUTOR lets audio run in parallel. A plain execute() could queue
				// it behind this task on the serial AsyncTask executor.
				if(_audioAsyncTask != null)
					_audioAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				break;
			case 1:	// TCP
				_rtsp.InitRtspTcpWithUserName(_rtspInfo.username, 
						_rtspInfo.password, 
						_rtspInfo.ip, 
						_rtspInfo.port, 
						_rtspInfo.pipe, 
						_rtspInfo.audio);
				H264Init(0, 0);
				
				// Over TCP, audio arrives in the same stream, so this task owns the audio track.
				_audioBufferSize = AudioTrack.getMinBufferSize(8000,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
						8000, 
						AudioFormat.CHANNEL_CONFIGURATION_MONO, 
						AudioFormat.ENCODING_PCM_16BIT, 
						_audioBufferSize, 
						AudioTrack.MODE_STREAM);
				_audioTrack.play();
				
				_mediaData = null;
				break;
			}
				
			while(!_stopped && _rtsp != null && _rtspInfo != null){
				switch(_rtspInfo.type)
				{
				case 0:
					byte[] bytes = _rtsp.UDP_Recv_Video_Decode();
					// Only a positive return counts as a finished frame in _pixelBytes.
					if(bytes != null && Decode(bytes, bytes.length, _pixelBytes) > 0){
						// The frame size is known only after the first decode. The message goes to
						// handler on the UI thread, the bitmap is allocated, and the flag is
						// cleared so this runs once until setMeasureVideoSize(true) is called.
						if(_measureVideoSize == true)
						{
							int width = GetPixelWidth();
							int height = GetPixelHeight();
							Message m = new Message(); 
						    m.arg1 = width;
							m.arg2 = height;
				    		handler.sendMessage(m);
				    		setVideoSize(width, height);
				    		_measureVideoSize = false;
						}
			    		// Schedules onDraw on the UI thread from this background thread.
			    		postInvalidate();
			    	}
					break;
				case 1:
					_mediaData = _rtsp.TCP_Recv_Decode();
					// continue re-checks the stop condition before reading again.
					if(_mediaData == null)
						continue;
					if(_mediaData.flag)
					{	//Video
						if(Decode(_mediaData.data, _mediaData.data.length, _pixelBytes) > 0){
							if(_measureVideoSize == true)
							{
								int width = GetPixelWidth();
								int height = GetPixelHeight();
								Message m = new Message(); 
							    m.arg1 = width;
								m.arg2 = height;
					    		handler.sendMessage(m);
					    		setVideoSize(width, height);
					    		_measureVideoSize = false;
							}
				    		postInvalidate();
				    	}
					}
					else
					{	//Audio
						// Each audio chunk is played by starting the track, writing the whole
						// chunk and then stopping it.
						_audioTrack.play();
						_audioTrack.write(_mediaData.data, 0, _mediaData.data.length);
						_audioTrack.stop();
					}
					break;
				}
			}
			// _audioTrack is set only in the TCP case.
			if(_audioTrack != null)
				_audioTrack.release();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// When an audio task exists, stopping it makes its onPostExecute close the session.
			// Otherwise the session is closed here, so it is closed in one place only.
			if(_audioAsyncTask != null)
				_audioAsyncTask.stop();
			else
			{
				if(_rtsp != null)
					_rtsp.CloseRtsp();
			}			
		}
	}	
	
	public interface OnConnectedListener
	{
		public void onConnected();
	}
	
	/**
	 * Bound to the thread that creates the view. The listener is called on every size message,
	 * then the width maps to _resolution: 320 gives 0, 640 gives 1 and 1280 gives 2. Any other
	 * width leaves it unchanged.
	 */
	Handler handler = new Handler() 
	{  
        @Override  
        public void handleMessage(Message msg) {  
             super.handleMessage(msg);

            	if(_onConnectedListener != null)
            		_onConnectedListener.onConnected();

            	switch(msg.arg1)
            	{
            	case 320	:
            		_resolution = 0;
            		break;
           		case 640	:
           			_resolution = 1;
           			break;
           		case 1280	:
           			_resolution = 2;            		
            	}
        }  
   };
   
   /**
    * The libraries load before lx520, which backs the native methods below. A missing library
    * throws UnsatisfiedLinkError when the class loads.
    */
   static
   {
	   System.loadLibrary("avutil-52");
	   System.loadLibrary("avcodec-55");
	   System.loadLibrary("avformat-55");
	   System.loadLibrary("swscale-2");
	   System.loadLibrary("swresample-0");
	   System.loadLibrary("lx520");
   }
   private int _resolution;   
   public int getResolution(){
	   return _resolution;
   }

   public native int H264Init(int decodetype,int bWaitIFrame) ;

   private boolean _measureVideoSize = true;
   
   public void setMeasureVideoSize(boolean value)
   {
	   _measureVideoSize = value;
   }
   
   
   public native int Decode(byte[] in, int insize, byte[] out) ;
   public native void Release();
   public native int GetPixelWidth();
   public native int GetPixelHeight(); 
   
   /**
    * RGB_565 uses 2 bytes per pixel, so this holds frames up to 1280x720, which is 1,843,200
    * bytes.
    */
   private byte[] _pixelBytes = new byte[1280 * 720 * 2];
   
   private Bitmap _videoBitmap;
   
   /**
    * Returns the bitmap being drawn, not a copy. It is null before the first frame.
    */
   public Bitmap capture()
   {
	   return _videoBitmap;
   }
   
   public VideoPlay(Context context) {
		super(context);
		init();
	}

	public VideoPlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public VideoPlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		_pixelBytes = new byte[1280 * 720 * 2];
		for (int i = 0; i < _pixelBytes.length; i++) {
			_pixelBytes[i] = 0;
		}
	}
	
	/**
	 * Each call creates a new session and a new play task. An audio task is made only for UDP with
	 * audio enabled.
	 */
	public void play()
    {
    	_rtsp = new Get_RTSP();   	
    	_audioAsyncTask = null;
    	switch(_rtspInfo.type)
    	{
    	case 0:
    		if(_rtspInfo.audio)
    			_audioAsyncTask = new AudioAsyncTask();
    		break;
    	case 1:
    		break;
    	}
		_playAsyncTask = new PlayAsyncTask();
		_playAsyncTask.execute();
    	
    }
    
	/**
	 * Only signals the loop to stop. The session is closed later, from onPostExecute.
	 */
	public void stop()
	{	
		if(_playAsyncTask != null)
			_playAsyncTask.stop();    	
	}
	
    public void setRtspInfo(RtspInfo info)
    {
    	_rtspInfo = info;
    }
    
    public RtspInfo getRtspInfo()
    {
    	return _rtspInfo;
    }    

    
	/**
	 * Called from the play task's thread and synchronized with onDraw, so a draw never sees the
	 * bitmap mid-swap. The buffer wraps _pixelBytes, so decoded frames show without copying.
	 */
	public synchronized void setVideoSize(int width, int height) {		
		_pixelBytebuffer = ByteBuffer.wrap(_pixelBytes);
		
		if(_videoBitmap != null)
			_videoBitmap.recycle();
		_videoBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		
		_videoSize.set(width, height);
		
		calculateScreenSize();
	}
	
	private Point _videoSize = new Point();
	
	private ByteBuffer _pixelBytebuffer;
	
	private PlayAsyncTask _playAsyncTask;

	private AudioAsyncTask _audioAsyncTask;

	private RectF _screenRect = new RectF();

	private OnConnectedListener _onConnectedListener;

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		calculateScreenSize();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn until setVideoSize has run.
		if (_pixelBytebuffer != null) {
			if (_videoBitmap != null && !_videoBitmap.isRecycled()) {
				copyFromBuffer(_pixelBytebuffer);
				canvas.drawBitmap(_videoBitmap, null, _screenRect, null);
			}
		}
	}
	
	/**
	 * For a 1080x1920 view and 640x480 video, w2h 1.33 exceeds 0.56, so width 1080, height 810 and
	 * top (1920-810)/2 = 555. With no video size yet, w2h is NaN, the else branch runs and the
	 * rect is NaN, but onDraw skips drawing then.
	 */
	private void calculateScreenSize() {
		float scaledWidth = 0, scaledHeight = 0, top = 0.0f, left = 0.0f;

		float screenWidth = getWidth();
		float screenHeight = getHeight();
		float imageWidth = _videoSize.x;
		float imageHeight = _videoSize.y;

		float w2h = imageWidth / imageHeight;
		float sw2h = screenWidth / screenHeight;

		if (w2h > sw2h) {
			scaledWidth = screenWidth;
			scaledHeight = imageHeight / imageWidth * scaledWidth;
			top = (screenHeight - scaledHeight) / 2;
		} else {
			scaledHeight = screenHeight;
			scaledWidth = imageWidth / imageHeight * scaledHeight;
			left = (screenWidth - scaledWidth) / 2;
		}

		_screenRect.left = left;
		_screenRect.top = top;
		_screenRect.right = scaledWidth + left;
		_screenRect.bottom = scaledHeight + top;
	}
	
	private void copyFromBuffer(ByteBuffer buffer) {
		_videoBitmap.copyPixelsFromBuffer(buffer);
		// copyPixelsFromBuffer advances the position, so it is reset for the next draw.
		buffer.position(0);
	}

	public void setOnConnectedListener(OnConnectedListener listener) {
		_onConnectedListener = listener;
	}
}
