/*
 * Drives the recording screen: two buttons move a three-state machine (stopped, recording, paused)
 * that calls RecMicToMp3, swaps the button icons and holds a partial wake lock while recording.
 * The recorder and the activity share mProgressHandler. MSG_ANIMATION messages carry a sample
 * array and its length, which drawGraph turns into a circle whose radius follows the FFT
 * magnitude. A self-rescheduling MSG_TIMER tick advances CNTimer once per second. Permissions are
 * rechecked on every resume, and a banner ad loads at creation.
 */
package com.ay.clifnee.simplerecord;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ay.clifnee.utils.GUtils;
import com.ay.clifnee.utils.Glog;
import com.ay.clifnee.utils.MemoryStatus;
import com.ca.uol.aig.fftpack.RealDoubleFFT;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

public class MainActivity extends Activity implements View.OnClickListener {

	private final static String TAG = "MainActivity";

	private static final int MSG_ANIMATION = 111;
	private static final int MSG_TIMER = 2010;
	private static final int MSG_FULL_AD = 2011;

	private static final int RECORDING = 1;
	private static final int REC_PAUSE = 2;
	private static final int REC_STOP = 0;

    private static final int PERMISSION_RECORD_AUDIO = 111111;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 222222;

    private static final int MY_IGNORE_OPTIMIZATION_REQUEST = 60214;

    private AdView mAdView;
	private AdRequest mAdRequest;

    private PowerManager mPowerManager;
	private PowerManager.WakeLock mRecordWakeLock;

	@SuppressLint("HandlerLeak")
	Handler mProgressHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case MSG_ANIMATION: {
				// obj is the sample buffer and arg1 the number of valid samples; a null buffer
				// with arg1 of 0 just clears the graph.
				drawGraph((double[]) (msg.obj), msg.arg1);

				break;
			}

			// for time count
			case MSG_TIMER: {

				// The tick chain ends here when no recorder exists, as with the tick queued in
				// onCreate before the first start.
				if (mRecMicToMp3 == null) {
					break;
				}

				if (mRecMicToMp3.isRecording()) {
					// Rescheduling before counting keeps one tick per second. Once isRecording()
					// is false, nothing is queued and the chain stops until a button restarts it.
					mProgressHandler.sendEmptyMessageDelayed(MSG_TIMER, 1000);
					mCNTimer.count();

					setTimerView(mCNTimer.getCurrentTimeForm());
				}
			}
				break;
			}

		}
	};

	private RecMicToMp3 mRecMicToMp3;
	private TextView mTvRecTime;

	/**
	 * Only mBtnStartRecOnClick and mBtnStopRecOnClick change this state.
	 */
	private int mRecState = REC_STOP;

	private ImageButton mBtnStartRec, mBtnStopRec;
	private ImageView mGraphImageView, mMicImageView;

	private int mMaxRange, mMinRange;
	private int mMicWidth, mBoxWidth;

	private Animation mAnimation;

	private Canvas mGCanvas;
	private Paint mGPaint;
	private Bitmap mGBitmap;

	private CNTimer mCNTimer = new CNTimer();
	private boolean mIsFinish = false;
	private boolean mIsAskedIgnoreOptimization = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		DisplayMetrics metrics = new DisplayMetrics();

		Display display = this.getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		int screenWidth = metrics.widthPixels;

		mMicWidth = (int)this.getResources().getDimension(R.dimen.mic_imageview_size);
		// The square graph box is the screen width minus one ninth; for 1080 pixels that is 1080 -
		// 120 = 960.
		mBoxWidth = screenWidth - (screenWidth / 9);
		// The smallest circle sits a tenth outside the mic icon and the largest a tenth inside the
		// box edge. A 200-pixel icon and a 960-pixel box give 100 + 10 = 110 and 480 - 48 = 432.
		mMinRange = mMicWidth / 2 + (mMicWidth / 2) / 10;

		mMaxRange = (mBoxWidth / 2) - (mBoxWidth / 2) / 10;

        mBtnStartRec = (ImageButton) findViewById(R.id.btnStartRec);
		mBtnStopRec = (ImageButton) findViewById(R.id.btnStopRec);
		mTvRecTime = (TextView) findViewById(R.id.tvRecTime);

		mBtnStartRec.setOnClickListener(this);
		mBtnStopRec.setOnClickListener(this);

		mGraphImageView = (ImageView) findViewById(R.id.image_view);
		mMicImageView = (ImageView) findViewById(R.id.image_mic);

		// drawGraph paints into this bitmap through mGCanvas; the image view shows it and is
		// invalidated after each draw.
		mGBitmap = Bitmap
				.createBitmap(mBoxWidth, mBoxWidth, Bitmap.Config.ARGB_8888);
		mGCanvas = new Canvas(mGBitmap);

		mGPaint = new Paint();
		mGPaint.setStyle(Paint.Style.STROKE);
		mGPaint.setStrokeWidth(5);
		mGPaint.setColor(Color.BLUE);
		mGPaint.setAntiAlias(true);
		mGPaint.setDither(true);
		mGPaint.setStrokeJoin(Paint.Join.ROUND);
		mGPaint.setStrokeCap(Paint.Cap.ROUND);

		mGraphImageView.setImageBitmap(mGBitmap);

		// Fades the mic icon between 0.9 and 0.1 alpha over three seconds, reversing forever;
		// updateUI starts it when recording.
		mAnimation = new AlphaAnimation(0.9f, 0.1f);
		mAnimation.setRepeatMode(Animation.REVERSE);
		mAnimation.setRepeatCount(Animation.INFINITE);
		mAnimation.setDuration(3000);
		mAnimation.setStartTime(Animation.START_ON_FIRST_FRAME);

        mAdRequest = new AdRequest.Builder().build();
		setAdView();

		setTimerView("00:00:00");
		// Removing first keeps a single pending tick, and this one ends at once if no recorder is
		// recording.
		mProgressHandler.removeMessages(MSG_TIMER);
		mProgressHandler.sendEmptyMessageDelayed(MSG_TIMER, 1000);

		if (MemoryStatus.isWarningMemory(5)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.memory_warining);
			builder.setPositiveButton("Ok", null);
			builder.show();
		}

        // The hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

	}

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the activity returns to the front, so denied permissions are requested
        // again.
        checkPermission();
    }

    @Override
	protected void onPause() {
		mIsFinish = false;

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Recording is stopped before the wake lock is released.
		if (mAdView != null) {
			mAdView.destroy();
		}

		if (mRecMicToMp3 != null) {
			mRecMicToMp3.stop();
			mRecMicToMp3 = null;
		}

		wakLocRelease();

		super.onDestroy();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == MY_IGNORE_OPTIMIZATION_REQUEST) {

            if ( Build.VERSION.SDK_INT >= 23 ) {
                PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
                pm.isIgnoringBatteryOptimizations( getPackageName() );
            }
        }
    }

    @Override
	public void onClick(View v) {
		switch (v.getId()) {

		// The recorder is created on the first press and then reused; each press moves between
		// start, pause and resume.
		case R.id.btnStartRec: {
			initRecorder();

			mBtnStartRecOnClick();

			break;
		}
		case R.id.btnStopRec: {
			// This button stops an active recording; otherwise it only makes sure the recorder
			// exists. Either way, it then opens the recordings list when the work folder has
			// entries.
			if (mRecMicToMp3 != null) {
				if (mRecMicToMp3.isStop() == false) {
					mBtnStopRecOnClick();
				}
			} else {
				initRecorder();
			}

			callList();

			break;
		}
		default:
			break;
		}
	}

	private void startRec() {
		mProgressHandler.sendEmptyMessageDelayed(0, 100);
		try {
			// The wake lock is taken only when start() returns without throwing.
			mRecMicToMp3.start();
			wakeLocAcquire();
		} catch (IllegalStateException e) {
			Toast.makeText(this, "IllegalStateException",
					Toast.LENGTH_SHORT).show();
		}
	}

	private void pauseRec() {
		try {

			// Exceptions from pause() are caught and dropped; the caller has already set mRecState
			// to REC_PAUSE.
			mRecMicToMp3.pause();

		} catch (Exception e) {

		}

		mProgressHandler.sendEmptyMessageDelayed(0, 0);
	}

	private void resumeRec() {
		try {

			mRecMicToMp3.resume();

		} catch (Exception e) {

		}

		mProgressHandler.sendEmptyMessageDelayed(0, 0);
	}

	private void stopRec() {
		try {

			mRecMicToMp3.stop();
			// The lock is released only if stop() does not throw.
			wakLocRelease();

		} catch (Exception e) {

		}

		mMicImageView.clearAnimation();
		// A null buffer with length 0 reaches drawGraph 300 ms later and clears the level circle.
		mProgressHandler.sendMessageDelayed(mProgressHandler
				.obtainMessage(MSG_ANIMATION, 0, 0, null), 300);
		mProgressHandler.sendEmptyMessageDelayed(0, 0);
	}

	private void mBtnStartRecOnClick() {
		// Stopped to recording: the first tick runs at once, and because count() shows the counter
		// before advancing, the display starts at 00:00:00.
		if (mRecState == REC_STOP) {
			mRecState = RECORDING;

			startRec();
			updateUI();

			mProgressHandler.removeMessages(MSG_TIMER);
			mProgressHandler.sendEmptyMessageDelayed(MSG_TIMER, 0);
		} else if (mRecState == REC_PAUSE) {
			mRecState = RECORDING;
			resumeRec();
			updateUI();

			mProgressHandler.removeMessages(MSG_TIMER);
			mProgressHandler.sendEmptyMessageDelayed(MSG_TIMER, 1000);
		} else if (mRecState == RECORDING) {
			mRecState = REC_PAUSE;
			pauseRec();
			updateUI();

			mProgressHandler.sendMessageDelayed(mProgressHandler
					.obtainMessage(MSG_ANIMATION, 0, 0, null), 300);
		}

	}

	private void mBtnStopRecOnClick() {
		// Pending ticks are dropped first so none overwrites the reset display below.
		mProgressHandler.removeMessages(MSG_TIMER);

		mRecState = REC_STOP;
		stopRec();
		updateUI();

		setTimerView("00:00:00");
		// Resets the counter to zero and the layout to MM:SS for the next recording.
		mCNTimer.init(0, 0);
	}

	/**
	 * Maps each state to its icons. When stopped, the second button shows the list icon, which
	 * matches onClick opening the list from that button.
	 */
	private void updateUI() {
		if (mRecState == REC_STOP) {
			mBtnStartRec.setImageResource(R.drawable.ic_action_record);
			mBtnStopRec.setImageResource(R.drawable.ic_action_list);
			mMicImageView.setImageResource(R.drawable.ic_voice_padded_disabled_p);
		} else if (mRecState == RECORDING) {
			mBtnStartRec.setImageResource(R.drawable.ic_action_pause);
			mBtnStopRec.setImageResource(R.drawable.ic_action_stop);
			mMicImageView.setImageResource(R.drawable.ic_voice_padded_pressed);
			mMicImageView.startAnimation(mAnimation);
		} else if (mRecState == REC_PAUSE) {
			mBtnStartRec.setImageResource(R.drawable.ic_action_record);
			mBtnStopRec.setImageResource(R.drawable.ic_action_stop);
			mMicImageView.clearAnimation();
		}
	}

    private void drawGraph(double[] src, int readSize) {
		// The canvas is always cleared, so a call with no samples leaves an empty box.
		mGCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

        if (readSize > 0 && src != null)
        {
            try {
                // Only the first readSize values are transformed. A readSize larger than src makes
                // arraycopy throw, which is caught and logged below.
                double[] fftbuf = new double[readSize];
                System.arraycopy(src, 0, fftbuf, 0, readSize);

                    RealDoubleFFT incFFT = new RealDoubleFFT(fftbuf.length);
                    incFFT.ft(fftbuf);

                    double t = 0;
                    // The sum of the absolute FFT outputs serves as the level. For example, t =
                    // 500 with ranges 110 and 432 gives 500 * 322 / 1000 + 110 = 271 pixels.
                    for (int j = 0; j < fftbuf.length; j++)
                        t += Math.abs(fftbuf[j]);

                    int fftResult;
                    // Levels of 1000 or more are clamped to ten pixels inside the maximum radius;
                    // multiplying before dividing keeps integer precision.
                    if (1000 > t) {
                        fftResult = (int) t;
                        fftResult = (fftResult * (mMaxRange - mMinRange) / 1000)
                                + mMinRange;

                    } else
                        fftResult = mMaxRange - 10;
                    mGCanvas.drawCircle(mBoxWidth / 2, mBoxWidth / 2, fftResult, mGPaint);
            } catch (Exception e) {
                Glog.e(TAG, e.toString());
            }
		} else if(readSize != 0) {
            if(src == null)
                Glog.i(TAG, "src is null");
            if(readSize < 0)
                Glog.i(TAG, "readSize < 0");
        }

		mGraphImageView.invalidate();
	}

	private void callList() {
		// Any entry in the work folder counts, not only mp3 files; if the folder does not exist,
		// nothing happens.
		File workDir = new File(((FRApplication) getApplication()).getPath());
		if (workDir.exists()) {
			String[] fileList = workDir.list();
			if (fileList != null && fileList.length > 0) {
				Intent intent = new Intent(MainActivity.this, UIPlayer.class);
				startActivity(intent);
			} else {
				Toast.makeText(MainActivity.this, R.string.not_exit_list,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void setAdView() {
        mAdView = (AdView)findViewById(R.id.adView);
		// Both callbacks are empty, so load results are ignored.
		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {

			}
		});

		mAdView.loadAd(mAdRequest);
	}

	private boolean canShowAdmobFull() {
		boolean canShow = false;
		// getStaticInstance returns null unless HSPreference.Create ran first, which
		// FRApplication.onCreate does.
		String timeStr = HSPreference.getStaticInstance().getAdmobViewTime();
		if (timeStr != null) {
			int timed = 0;
			int now = 0;
			try {
				// A parse failure leaves that value at 0. If both fail, 0 - 0 is not above 3, so
				// the result is false.
				timed = Integer.parseInt(timeStr);
				now = Integer.parseInt(GUtils.currentTime());
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The difference must exceed 3 in the units of GUtils.currentTime(). For example, a
			// stored 10 and a current 14 give 4, so this returns true.
			if (now - timed > 3) {
				canShow = true;
			}
		} else {
			Glog.d(TAG, "timeStr is null");
		}

		return canShow;
	}

	private void saveViewTime() {
		HSPreference p = HSPreference.getStaticInstance();
		// Stores the time that canShowAdmobFull measures from.
		p.setAdmobViewFlag(true);
		p.setAdmobViewTime(GUtils.currentTime());
	}

	private void setTimerView(String view) {
		if (view != null) {
			if (view.length() == 8) {

				int text_size = (int) getResources().getDimension(
						R.dimen.record_time_text_size);
				SpannableStringBuilder ssb = new SpannableStringBuilder(view);
				// Characters 5 to 7 of HH:MM:SS are the seconds, drawn at two thirds of the
				// dimension, so a 60-pixel size gives 40. Strings of any other length, such as
				// more than 99 hours, are not shown.
				ssb.setSpan(new AbsoluteSizeSpan((text_size * 2 / 3)), 5, 8,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				if (mTvRecTime != null) {
					mTvRecTime.setText(ssb);
				}
			}
		}
	}

    @TargetApi(Build.VERSION_CODES.M)
	private void checkWhiteList() {
		// On API 23 and later, opens the system exemption request every time, without checking the
		// current exemption.
		if (Build.VERSION.SDK_INT >= 23) {
			Intent intent = new Intent();
			String packageName = getPackageName();

			intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
			intent.setData(Uri.parse("package:" + packageName));
			startActivity(intent);
		}
	}

    private void wakLocRelease() {
        if (mRecordWakeLock != null) {
            if(mRecordWakeLock.isHeld()) {
                mRecordWakeLock.release();
            }
        }
    }

    private void wakeLocAcquire() {
        // Created once on first use; acquiring only when not held keeps a single hold, so one
        // release frees it.
        if (mRecordWakeLock == null) {
            mRecordWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "simple-recorder");
        }

        if(mRecordWakeLock.isHeld() == false) {
            mRecordWakeLock.acquire();
        }

    }

    private void createDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.permission);
        alert.setMessage(R.string.permission_c);
        // Back cannot dismiss the dialog; No closes the activity and Yes only closes the dialog.
        alert.setCancelable(false);

        alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        alert.show();
    }

    private void checkPermission() {

        // Each missing permission triggers its own request on every resume, and the exemption
        // prompt below waits until all five are granted.
        if(PermissionManager.checkPermissionPhone(MainActivity.this) == false) {
            PermissionManager.requestPermissionPhone(MainActivity.this);
        }

        if(PermissionManager.checkPermissionWriteStorage(MainActivity.this) == false) {
            PermissionManager.requestPermissionWriteStorage(MainActivity.this);
        }

        if(PermissionManager.checkPermissionStorage(MainActivity.this) == false){
            PermissionManager.requestPermissionStorage(MainActivity.this);
        }

        if(PermissionManager.checkPermissionMicrophone(MainActivity.this) == false) {
            PermissionManager.requestPermissionMicrophone(MainActivity.this);
        }

        if(PermissionManager.checkPermissionNotification(MainActivity.this) == false) {
            PermissionManager.requestPermissionNotification(MainActivity.this);
        }

        if(PermissionManager.checkPermissionPhone(MainActivity.this) &&
                PermissionManager.checkPermissionWriteStorage(MainActivity.this) &&
                PermissionManager.checkPermissionStorage(MainActivity.this) &&
                PermissionManager.checkPermissionMicrophone(MainActivity.this) &&
                PermissionManager.checkPermissionNotification(MainActivity.this)) {

            // mIsAskedIgnoreOptimization lives in this activity instance, so a recreated activity
            // may ask again.
            if ( Build.VERSION.SDK_INT >= 23 ) {
                Intent intent = new Intent();
                String packageName = getPackageName();
                PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
                // ask the user once to exempt the app from battery optimizations
                if ( !mIsAskedIgnoreOptimization && !pm.isIgnoringBatteryOptimizations( packageName ) ) {
                    mIsAskedIgnoreOptimization = true;
                    intent.setAction( Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS );
                    intent.setData( Uri.parse( "package:" + packageName ));
                    startActivityForResult( intent , MY_IGNORE_OPTIMIZATION_REQUEST);
                }

            }
        }
    }

    private void initRecorder() {
		// Created only once per activity and given mProgressHandler, the handler that draws
		// MSG_ANIMATION messages and runs the timer ticks.
		if(mRecMicToMp3 == null) {
			mRecMicToMp3 = new RecMicToMp3(((FRApplication) getApplication()).getPath());
			mRecMicToMp3.setHandle(mProgressHandler);
		}
	}

}
