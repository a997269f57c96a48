/*
 * Lists the recordings in the application's folder and plays them one at a time with MediaPlayer.
 * Most user actions are posted to mHandler, which runs them on the main thread: list taps, menu
 * choices and dialog buttons. The same handler drives a 100 ms progress refresh and a one-second
 * elapsed-time tick. Playback moves through three states held in mPlayerState, and updateUI
 * redraws the buttons and seek area from that state and from the normal or delete mode. A
 * background task reads file details at start and hands the sorted list to the handler, and the
 * adapter keeps the selected position that play, rename, delete and share act on.
 */
package com.ay.clifnee.simplerecord;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ay.clifnee.utils.CNotification;
import com.ay.clifnee.utils.Glog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Handles its own bottom-button clicks through onClick and hears end of playback through
 * onCompletion.
 */
@SuppressLint("NewApi")
public class UIPlayer extends Activity implements View.OnClickListener,
		MediaPlayer.OnCompletionListener {
	private static final String TAG = "UIPlayer";
	/**
	 * The three values of mPlayerState. mBtnStartPlayOnClick moves STOP to PLAYING, PLAYING to
	 * PLAY_PAUSE and PLAY_PAUSE back to PLAYING, and the stop path returns to STOP.
	 */
	private static final int PLAY_STOP = 0;
	private static final int PLAYING = 1;
	private static final int PLAY_PAUSE = 2;
	// handle message
	private static final int MSG_CLICK_PLAY = 1929;
	private static final int MSG_LONG_CLICK_PLAY = 1930;
	/**
	 * MSG_PLAYING and MSG_TIMER each repost themselves while the player is playing, so one send
	 * starts a chain that ends by itself once playback pauses or stops.
	 */
	private static final int MSG_PLAYING = 1931;
	private static final int MSG_TIMER = 1932;
	private static final int MSG_REDRAW_LIST = 1933;
	private static final int MSG_MENU = 1934;
	private static final int MSG_MENU_RENAME = 1935;
	private static final int MSG_MENU_DELETE = 1936;
	/**
	 * Sent by a tap on a row's icon; it switches the screen into multi-select delete mode.
	 */
	private static final int MSG_CHAGE_MODE = 1937;
	private static final int MSG_MULTI_DELTE = 1938;

	private ImageButton mBtnStartPlay;
	private ImageButton mBtnStopPlay;
	/**
	 * Assigned only when the volume dialog opens, so it stays null until the volume icon is first
	 * tapped.
	 */
	private SeekBar mVolumeProgressBar;
	private SeekBar mPlayProgressBar;
	private TextView mTvPlayMaxPoint;
	private TextView mPlayingTimer;
	private TextView mPlayingTitle;
	private ImageView mImageVolume;
	/**
	 * These two rows are hidden in delete mode and shown again in normal mode by updateUI.
	 */
	private LinearLayout mNameLL;
	private LinearLayout mSeekbarLL;
	private ListView mListView = null;
	/**
	 * Built once in onCreate and reused for every long press; the chosen item comes back as
	 * MSG_MENU.
	 */
	private AlertDialog mMenuAlertDialog = null;
	// admob ads
	private AdRequest mAdRequest = null;
	private AdView mAdView = null;

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MSG_CLICK_PLAY:
				// the playing record is stopped first, so the title can name the new one
				mBtnStopPlayOnClick();
				// file path setting
				setFilePath(msg.arg1);

				// The stop above has already left the state at STOP, so this stop does nothing and
				// the start takes the STOP branch, which loads the newly selected path.
				forceStartPlay();
				break;

			// A long press only selects the record; the menu then acts on the adapter's current
			// position set here.
			case MSG_LONG_CLICK_PLAY:
				setFilePath(msg.arg1);

				mMenuAlertDialog.show();
				break;

			// Progress refresh: while playing it copies the position in milliseconds to the seek
			// bar and reposts itself every 100 ms; once the player is paused or stopped the chain
			// ends.
			case MSG_PLAYING:
				if (mPlayer == null)
					return;
				// Any exception from the player ends the chain quietly instead of escaping the
				// handler.
				try {
					if (mPlayer.isPlaying() == true) {
						mPlayProgressBar
								.setProgress(mPlayer.getCurrentPosition());
						mHandler.sendEmptyMessageDelayed(MSG_PLAYING, 100);
					}
				} catch (Exception e) {
				}
				break;
			// Elapsed-time tick: it reposts itself one second ahead, then calls count on mCNTimer
			// and shows its current formatted time.
			case MSG_TIMER:
				if (mPlayer == null)
					return;
				if (mPlayer.isPlaying() == true) {
					mHandler.sendEmptyMessageDelayed(MSG_TIMER, 1000);

					mCNTimer.count();
					mPlayingTimer.setText(mCNTimer.getCurrentFormTime());
				}
				break;

			// msg.obj holds the background task's sorted list on first load and is appended here.
			// It is null after rename or delete, which have already edited mRecordList in place.
			// Either way the list is redrawn and the title follows the current position.
			case MSG_REDRAW_LIST:
				if (msg.obj != null) {
					ArrayList<CTRecordInfo> list = (ArrayList<CTRecordInfo>) msg.obj;
					mRecordList.addAll(list);
				}
				mListAdapter.notifyDataSetChanged();
				setRecordTitle(mListAdapter.getCurrentPosition());
				break;

			// arg1 is the index chosen in the menu dialog; any index past 2 is ignored.
			case MSG_MENU:
				if (msg.arg1 == 0) {
					showRenameDialog();
				} else if (msg.arg1 == 1) {
					showDeleteDialog();
				} else if (msg.arg1 == 2) {
					shared();
				}
				break;

			case MSG_MENU_RENAME:
				rename((String) msg.obj);
				break;

			case MSG_MENU_DELETE:
				delete();
				break;

			// Reached from the row icon tap, which the adapter allows only while playback is
			// stopped.
			case MSG_CHAGE_MODE: {
				setMode(MODE_DELETE);
				updateUI();
				break;
			}

			case MSG_MULTI_DELTE:
				deleteMulti();
				break;

			default:
				break;
			}
		}
	};

	// private function
	private BroadcastReceiver mPlugStateChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The headset intent reports 0 when unplugged and a positive value when plugged; a
			// missing extra counts as unplugged.
			int state = intent.getIntExtra("state", 0);
			boolean plugged = (state > 0);
			if (plugged) {
				Glog.i(null, "Earphone is plugged");
				checkEarPhoneJack(true);
			} else {
				Glog.i(null, "Earphone is unPlugged");
				checkEarPhoneJack(false);
			}
		}
	};

	/**
	 * Null until the first play and again after each release; most methods check for null before
	 * use.
	 */
	private MediaPlayer mPlayer = null;
	private int mPlayerState = PLAY_STOP;
	/**
	 * The same list object is handed to ListAdapter, so changes made here show after
	 * notifyDataSetChanged.
	 */
	private ArrayList<CTRecordInfo> mRecordList = new ArrayList<CTRecordInfo>();
	private ListAdapter mListAdapter = null;
	private CNTimer mCNTimer = new CNTimer();
	/**
	 * Either MODE_NORMAL or MODE_DELETE. In delete mode the two bottom buttons become toggle-all
	 * and delete-checked, and list taps and long presses are ignored.
	 */
	private int mMode = MODE_NORMAL;
	private static final int MODE_NORMAL = 1010;
	private static final int MODE_DELETE = 1011;
	private MyPhoneStateListener mMyPhoneStateListener = new MyPhoneStateListener();

	/**
	 * Wires views and listeners and starts the background scan of the recording folder. It also
	 * builds the long-press menu, loads the banner ad, and registers for call-state and headset
	 * events, which onDestroy undoes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_player);

		mBtnStartPlay = (ImageButton) findViewById(R.id.btnStartPlay);
		mBtnStopPlay = (ImageButton) findViewById(R.id.btnStopPlay);

		// new progressbar
		mPlayProgressBar = (SeekBar) findViewById(R.id.playProgressBar);

		mTvPlayMaxPoint = (TextView) findViewById(R.id.tvPlayMaxPoint);
		mPlayingTimer = (TextView) findViewById(R.id.tvPlayStartPoint);
		mPlayingTitle = (TextView) findViewById(R.id.tvPlayTitle);
		mImageVolume = (ImageView) findViewById(R.id.btnVolume);
		mNameLL = (LinearLayout) findViewById(R.id.ll_name);
		mSeekbarLL = (LinearLayout) findViewById(R.id.ll_seekbar);
		// text
		mPlayingTitle.getPaint().setFakeBoldText(true);
		// list view
		mListView = (ListView) findViewById(R.id.player_lv_list);
		// button
		mBtnStartPlay.setOnClickListener(this);
		mBtnStopPlay.setOnClickListener(this);

		// add contains to list view
		mListAdapter = new ListAdapter(this, mRecordList);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(new ListViewItemClickListener());
		mListView
				.setOnItemLongClickListener(new ListViewItemLongClickListener());

		// read file in sd card
		RecordWorkerTask workerTask = new RecordWorkerTask(this,
				((FRApplication) getApplication()).getPath());
		// The scan runs off the main thread; the list stays empty until its result arrives through
		// MSG_REDRAW_LIST.
		workerTask.execute(0);

		// create diaog for menu items.
		String[] menus = getResources().getStringArray(R.array.menu_items);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setItems(menus, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int position) {
				// position : 0-Rename 1-Delete 2-Sharing
				mHandler.removeMessages(MSG_MENU);
				// removeMessages drops an earlier menu choice that is still queued, so only the
				// latest tap is acted on.
				mHandler.sendMessage(mHandler.obtainMessage(MSG_MENU, position,
						position));
			}
		});

		mMenuAlertDialog = builder.create();

		// volume
		mImageVolume.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A new dialog and seek bar are inflated on each tap, and mVolumeProgressBar is
				// pointed at the new bar before setSeekbar reads it.
				LayoutInflater inflater = getLayoutInflater();
				View viewDialog = inflater.inflate(R.layout.volume_seek_bar,
						null);
				AlertDialog.Builder builder = new AlertDialog.Builder(UIPlayer.this);
				builder.setView(viewDialog);
				mVolumeProgressBar = (SeekBar) viewDialog
						.findViewById(R.id.SeekBar_Volumn);

				setSeekbar();

				AlertDialog alertDialog = builder.create();
				alertDialog.setTitle(R.string.col_volume);
				alertDialog.show();
			}

		});

		// admob
		mAdView = (AdView) findViewById(R.id.adView1);
		mAdRequest = new AdRequest.Builder().build();
		// Start loading the ad in the background.
		mAdView.loadAd(mAdRequest);

		// phone state listener
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// get the listener
		telephonyManager.listen(mMyPhoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);

		// headset
		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_HEADSET_PLUG);
		// ACTION_HEADSET_PLUG is a sticky broadcast, so the receiver may run right away. mPlayer
		// is still null then, and checkEarPhoneJack returns. onDestroy unregisters the receiver.
		registerReceiver(mPlugStateChangeReceiver, intentFilter);
		// new Notification
		CNotification.setNotification(this, UIPlayer.class,
				R.drawable.ic_launcher, getResources().getString(
						R.string.app_name), null);

		// Hardware volume keys on this screen change the music stream, the same stream the volume
		// dialog sets.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Releases what onCreate acquired: the ad view, the player, the call-state listener, the
	 * headset receiver and the notification.
	 */
	@Override
	protected void onDestroy() {
		if (mAdView != null) {
			mAdView.destroy();
		}
		try {
			// Stop is called before release, and any error is printed so the release and the
			// cleanup below still run.
			stopPlay();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even when stopping threw, and leaves mPlayer null.
		releaseMediaPlayer();
		// phone state listener
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(
				mMyPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		unregisterReceiver(mPlugStateChangeReceiver);

		// cancel notification
		CNotification.cancel(this);
		super.onDestroy();
	}

	/**
	 * The two bottom buttons change role with the mode: play/pause and stop in normal mode,
	 * toggle-all and delete-checked in delete mode.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnStartPlay:
			if (!isDeleteMode()) {
				mBtnStartPlayOnClick();

			} else {
				// initChecked without an argument flips the adapter's select-all flag, so repeated
				// taps alternate between checking and unchecking every record.
				mListAdapter.initChecked();
				mListAdapter.notifyDataSetChanged();
				updateUI();
			}
			break;

		case R.id.btnStopPlay:
			if (!isDeleteMode()) {
				mBtnStopPlayOnClick();
			} else {
				showAllDeleteDialog();

			}
			break;
		}
	}

	/**
	 * Sets STOP without releasing the player, so the next play from STOP resets and reloads it in
	 * initMediaPlayer. The immediate MSG_PLAYING finds the player not playing and does nothing.
	 * updateUI then shows the play icon, zero progress and 00:00.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// when mediaplayer is completed.
		mPlayerState = PLAY_STOP;
		mHandler.sendEmptyMessageDelayed(MSG_PLAYING, 0);

		updateUI();
	}

	/**
	 * Back leaves delete mode instead of closing the screen, but only when records exist; with an
	 * empty list the default handling runs.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && isDeleteMode()
				&& mRecordList.size() > 0) {
			setMode(MODE_NORMAL);
			updateUI();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * This is used to initialize MediaPlayer with the current record.
	 */
	private void initMediaPlayer() {
		// An existing player is reset rather than recreated, which returns it to the idle state
		// that setDataSource requires.
		if (mPlayer == null)
			mPlayer = new MediaPlayer();
		else
			mPlayer.reset();

		mPlayer.setOnCompletionListener(this);

		try {
			// init with sdcard recording file.
			String recordPath = mListAdapter.getCurrentPath();
			// Loads the adapter's current record; prepare is synchronous, so the duration can be
			// read right after it.
			mPlayer.setDataSource(recordPath);
			mPlayer.prepare();

			int miliseconds = mPlayer.getDuration();
			// The seek bar range is the duration in milliseconds, so a progress value can be
			// passed straight to seekTo.
			mPlayProgressBar.setMax(miliseconds);

			// mCNTimer is restarted from the player's position and total duration, and its target
			// time becomes the end label.
			mCNTimer.init(mPlayer.getCurrentPosition(), mPlayer.getDuration());
			mTvPlayMaxPoint.setText(mCNTimer.getTargetFormTime());
			mPlayProgressBar.setProgress(0);

			// The touch listener is set again on every load; returning false lets the seek bar
			// still handle the touch and move its thumb.
			mPlayProgressBar.setOnTouchListener(new View.OnTouchListener() {

				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					seekChange(v);
					return false;
				}
			});

		} catch (Exception e) {
			Glog.e(TAG, e.toString());
			// A record that fails to load leaves no player, so the screen stays stopped.
			mPlayerState = PLAY_STOP;
			releaseMediaPlayer();
		}
	}

	/**
	 * Seeks only while playing, so a touch during pause or stop moves the thumb but not the
	 * player. The timer restarts from the new position, so the elapsed label jumps with it.
	 */
	private void seekChange(View v) {
		if (mPlayer != null && mPlayer.isPlaying()) {
			SeekBar sb = (SeekBar) v;

			mPlayer.seekTo(sb.getProgress());

			mCNTimer.init(sb.getProgress(), mPlayer.getDuration());
			mPlayingTimer.setText(mCNTimer.getCurrentFormTime());
		}
	}

	/**
	 * If mediaplayer object is not null, play file.
	 */
	private void startPlay() {
		try {
			if (null != mPlayer) {
				mPlayer.start();

				// A tick left from before a pause is dropped, so only one one-second chain runs.
				mHandler.removeMessages(MSG_TIMER);
				// Each chain checks isPlaying when it arrives, so both end by themselves once
				// playback pauses or stops.
				mHandler.sendEmptyMessageDelayed(MSG_PLAYING, 100);
				mHandler.sendEmptyMessageDelayed(MSG_TIMER, 100);
			}
		} catch (Exception ex) {
			// A start that the player rejects is reported in a toast instead of crashing.
			ex.printStackTrace();
			Toast.makeText(this, "error : " + ex.getMessage(),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * If mediaplayer object is not null, pause playing file.
	 */
	private void pausePlay() {
		if (null != mPlayer) {
			mPlayer.pause();
		}
		// With the player no longer playing, this message changes nothing, and any running
		// progress chain ends at its next check.
		mHandler.sendEmptyMessageDelayed(MSG_PLAYING, 0);
	}

	/**
	 * If mediaplayer object is not null, stop playing file.
	 */
	private void stopPlay() {
		if (null != mPlayer) {
			mPlayer.stop();
		}
		mHandler.sendEmptyMessageDelayed(MSG_PLAYING, 0);
	}

	/**
	 * If mediaplayer object is not null, release it.
	 */
	private void releaseMediaPlayer() {
		// Setting mPlayer to null after release is what the null checks elsewhere depend on, since
		// a released player cannot be used again.
		if (null != mPlayer) {
			mPlayer.release();
			mPlayer = null;
		}
		if (mPlayProgressBar != null) {
			mPlayProgressBar.setProgress(0);
		}
	}

	/**
	 * Stopping first means the start always takes the STOP branch and loads the current record,
	 * instead of toggling pause.
	 */
	private void forceStartPlay() {
		mBtnStopPlayOnClick();
		mBtnStartPlayOnClick();
	}

	/**
	 * Play button as a three-way toggle. Example: from STOP a tap loads and plays (PLAYING), a
	 * second tap pauses (PLAY_PAUSE), and a third resumes without reloading (PLAYING).
	 */
	private void mBtnStartPlayOnClick() {
		if (mPlayerState == PLAY_STOP) {
			// The state is set before loading. initMediaPlayer puts it back to STOP and nulls the
			// player if the file fails, so startPlay then does nothing and updateUI shows the
			// stopped screen.
			mPlayerState = PLAYING;

			initMediaPlayer();
			startPlay();
			updateUI();
		} else if (mPlayerState == PLAYING) {
			mPlayerState = PLAY_PAUSE;
			pausePlay();
			updateUI();
		} else if (mPlayerState == PLAY_PAUSE) {
			mPlayerState = PLAYING;
			startPlay();
			updateUI();
		}
	}

	/**
	 * Unplugging pauses audio that is playing. Plugging in resumes only from PLAY_PAUSE, so a
	 * record paused by the button also resumes when a headset is plugged in.
	 */
	private void checkEarPhoneJack(boolean isJacked) {

		if (mPlayer == null) {

			return;
		}

		if (isJacked == false) {
			if (mPlayer.isPlaying() == true) {
				mPlayerState = PLAY_PAUSE;
				pausePlay();
				updateUI();
			}
		} else {
			if (mPlayerState == PLAY_PAUSE) {
				mPlayerState = PLAYING;
				startPlay();
				updateUI();
			}
		}
	}

	/**
	 * Only a playing or paused player is stopped and released; in STOP this does nothing, which
	 * the click-to-play path relies on.
	 */
	private void mBtnStopPlayOnClick() {
		if (mPlayerState == PLAYING || mPlayerState == PLAY_PAUSE) {
			mPlayerState = PLAY_STOP;
			stopPlay();
			releaseMediaPlayer();
			updateUI();
		}
	}

	/**
	 * Redraws from mMode first, then from mPlayerState; progress and the 00:00 label are reset
	 * only for STOP in normal mode.
	 */
	private void updateUI() {
		if (isDeleteMode()) {
			if (mNameLL.isShown())
				mNameLL.setVisibility(View.GONE);
			if (mSeekbarLL.isShown())
				mSeekbarLL.setVisibility(View.GONE);

			mBtnStartPlay.setImageResource(R.drawable.ic_all);
			mBtnStopPlay.setImageResource(R.drawable.ic_delete);
		} else {
			if (!mNameLL.isShown())
				mNameLL.setVisibility(View.VISIBLE);
			if (!mSeekbarLL.isShown())
				mSeekbarLL.setVisibility(View.VISIBLE);

			mBtnStopPlay.setImageResource(R.drawable.ic_action_stop);

			if (mPlayerState == PLAY_STOP) {
				mBtnStartPlay.setImageResource(R.drawable.ic_action_play);
				mPlayProgressBar.setProgress(0);
				mPlayingTimer.setText("00:00");
			} else if (mPlayerState == PLAYING) {
				mBtnStartPlay.setImageResource(R.drawable.ic_action_pause);
			} else if (mPlayerState == PLAY_PAUSE) {
				mBtnStartPlay.setImageResource(R.drawable.ic_action_play);
			}
		}
	}

	/**
	 * Positions outside the list are logged and ignored, leaving the previous selection. The title
	 * is set before the adapter's position changes.
	 */
	private void setFilePath(int position) {
		if (position > -1 && position < mRecordList.size()) {
			try {
				setRecordTitle(position);
				mListAdapter.setCurrentPosition(position);
				mListAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				Glog.e(TAG, e.toString());
			}
		} else {
			Glog.i(TAG, "position is " + position);
		}
	}

	/**
	 * Keeps the .mp3 extension, refuses a name already used in the folder, then renames the file
	 * and updates the record in place. Example: typing memo when memo.mp3 already exists shows a
	 * toast and changes nothing.
	 */
	private void rename(String newName) {
		if (newName == null) {
			Glog.i(TAG, "newName is null");
			return;
		}
		// An empty name is dropped without any message.
		if (newName.length() == 0)
			return;

		// to get newPath - argument.
		String parentPath = ((FRApplication) getApplication()).getPath();
		String name = newName + ".mp3";
		File parent = new File(parentPath);
		String[] files = parent.list();

		// 指定したパターンの存在チェックを行う。
		boolean hasFile = false;
		if (parent.exists()) {
			for (int index = 0; index < files.length; index++) {
				if (name.equals(files[index])) {
					hasFile = true;
					break;
				}
			}
		}

		if (hasFile) {
			Toast.makeText(this, R.string.not_exit_rename, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// to get oldname - list.
		int position = mListAdapter.getCurrentPosition();
		// The renamed record is the adapter's current position, the one chosen by the long press.
		CTRecordInfo recordInfo = mRecordList.get(position);

		// The old file name is rebuilt as the record name plus .mp3, the reverse of the scan that
		// dropped the last four characters.
		String oldname = recordInfo.getName() + ".mp3";
		String newPath = parentPath + "/" + name;

		File file = new File(parentPath, oldname);
		File newfile = new File(parentPath, name);
		// The list and record change only after the disk rename succeeds; a failed rename is only
		// logged.
		if (file.renameTo(newfile)) {
			recordInfo.setName(newName);
			recordInfo.setPath(newPath);

			mRecordList.set(position, recordInfo);

			mHandler.sendMessage(mHandler.obtainMessage(MSG_REDRAW_LIST));
		} else {
			Glog.e(TAG, "rename fails");
		}
	}

	/**
	 * Deletes the current record's file and removes it from the list. If the removed item was
	 * last, the selection moves to the new last item. Example: with 3 records and position 2
	 * selected, the size drops to 2 and the position becomes 1; with a single record it becomes
	 * -1.
	 */
	private void delete() {
		// get path with position
		int position = mListAdapter.getCurrentPosition();
		String oldPath = mListAdapter.getCurrentPath();

		File srcFile = new File(oldPath);
		// When the file is already missing, the list is left untouched.
		if (srcFile.exists()) {

			srcFile.delete();

			// revise record information
			mRecordList.remove(position);
			if (position >= mRecordList.size()) {
				int newPosition = mRecordList.size() - 1;
				mListAdapter.setCurrentPosition(newPosition);
			}
			mHandler.sendMessage(mHandler.obtainMessage(MSG_REDRAW_LIST));
		} else {
			Glog.i(TAG, "delete: path is not exit.");
		}
	}

	private void shared() {
		String path = mListAdapter.getCurrentPath();

		if (path != null) {
			File file = new File(path);
			if (!file.exists()) {
				Glog.i(TAG, "There is not mp3 file(" + path + ").");
				return;
			}

			// allow sharing a file:// uri
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

			String title = getResources().getString(R.string.app_name);
			// The file goes out as an EXTRA_STREAM with type audio/mp3, and the chooser lets the
			// user pick the receiving app.
			Uri uri = Uri.fromFile(new File(path));
			// Intentの作成
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.setType("audio/mp3");
			startActivity(Intent.createChooser(intent, title));

		} else {
			Glog.i(TAG, "shared: path is not exit.");
		}
	}

	/**
	 * The confirmation names the current record; confirming posts MSG_MENU_DELETE, so delete runs
	 * on the handler.
	 */
	private void showDeleteDialog() {
		int position = mListAdapter.getCurrentPosition();
		String recordName = mRecordList.get(position).getName();

		String text = String.format(
				getResources().getString(R.string.delete_noti), recordName);

		// delete deleteDialog
		AlertDialog alertDelete = new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setPositiveButton(R.string.delete,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mHandler.sendMessage(mHandler
										.obtainMessage(MSG_MENU_DELETE));
							}
						})
				.setNeutralButton(android.R.string.no,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// cancel
							}
						}).create();

		alertDelete.setMessage(text);
		alertDelete.show();
	}

	// 複数選択のdelete
	private void showAllDeleteDialog() {
		// One confirmation covers every checked record; the removal itself runs in deleteMulti
		// through MSG_MULTI_DELTE.
		String text = getResources().getString(R.string.delete_multi_noti);

		// delete deleteDialog
		AlertDialog alertDelete = new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setPositiveButton(R.string.delete,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								mHandler.sendMessage(mHandler
										.obtainMessage(MSG_MULTI_DELTE));

							}
						})
				.setNeutralButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// none
							}
						}).create();

		alertDelete.setMessage(text);
		alertDelete.show();

	}

	/**
	 * Fills in the current name with the cursor at its end. On confirm, the text is read back
	 * through the dialog and posted as MSG_MENU_RENAME.
	 */
	private void showRenameDialog() {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(R.layout.dialog_edit,
				(ViewGroup) findViewById(R.id.popup_root));
		EditText editText = (EditText) layout
				.findViewById(R.id.toolEvent_popup_input);

		String oldName = "" + mListAdapter.getCurrentName();
		editText.setText(oldName);
		editText.setSelection(oldName.length());
		// rename deleteDialog
		AlertDialog alertRename = new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								AlertDialog alert = (AlertDialog) dialog;
								// The field is looked up through the dialog, which finds it
								// because the inflated layout is set as the dialog's view below.
								EditText edit = (EditText) alert
										.findViewById(R.id.toolEvent_popup_input);
								mHandler.sendMessage(mHandler.obtainMessage(
										MSG_MENU_RENAME, 0, 0, edit.getText()
												.toString()));
							}
						})
				.setNeutralButton(android.R.string.no,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// cancel
							}
						}).create();

		// The keyboard is requested before show, so it opens together with the dialog.
		alertRename.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		alertRename.setView(layout);
		alertRename.show();
	}

	/**
	 * An empty list clears the title. While a record is playing the title is left alone, so it
	 * keeps naming the playing record.
	 */
	private void setRecordTitle(int position) {
		if (mRecordList.size() == 0) {
			mPlayingTitle.setText("");
			return;
		}

		boolean isPlay = (mPlayer != null && mPlayer.isPlaying());
		if (!isPlay) {
			CTRecordInfo recordInfo = mRecordList.get(position);
			mPlayingTitle.setText(recordInfo.getName());
		}
	}

	/**
	 * Only ringing changes playback: it pauses and shows the paused state. Answering or ending the
	 * call does not resume.
	 */
	class MyPhoneStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// state - a state from CallState.

			switch (state) {
			// Only PLAYING moves to PLAY_PAUSE; STOP and PLAY_PAUSE keep their state.
			case TelephonyManager.CALL_STATE_RINGING:
				// when the phone is ringing. called.
				if (mPlayerState == PLAYING)
					mPlayerState = PLAY_PAUSE;
				pausePlay();
				updateUI();
				break;

			case TelephonyManager.CALL_STATE_IDLE:
				// when then phone is free.
				break;

			case TelephonyManager.CALL_STATE_OFFHOOK:
				// when the phone is called.
				break;
			}
		}

	}

	/**
	 * 
	 * setting seekbar for volume.
	 * 
	 */
	private void setSeekbar() {

		// find volume max value of device.
		final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The bar's range is the device's music-stream maximum, so each step is one volume index.
		final int mediaMaxVol = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int mediaVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// set seekbar max value.
		mVolumeProgressBar.setMax(mediaMaxVol);
		mVolumeProgressBar.setProgress(mediaVol);
		mVolumeProgressBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					// Each change goes straight to the music stream with flags 0, so no system
					// volume panel appears. The listener is attached after the initial
					// setProgress, so that value is not written back.
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// media player type define - STREAM_MUSIC
						audioManager.setStreamVolume(
								AudioManager.STREAM_MUSIC, progress, 0);

					}
				});

	}

	/**
	 * Leaving delete mode clears every check mark; entering it keeps existing marks.
	 */
	private void setMode(int mode) {
		mMode = mode;
		if (mode == MODE_NORMAL)
			mListAdapter.initChecked(false);
	}

	private boolean isDeleteMode() {
		return (mMode == MODE_DELETE);
	}

	/**
	 * Walks the list by index and steps back after each removal, so the item that slides into the
	 * freed slot is not skipped. Example: with A and B checked at 0 and 1, removing A at i=0 sets
	 * i to -1, the loop makes it 0, and B is checked next.
	 */
	private void deleteMulti() {

		for (int i = 0; i < mRecordList.size(); i++) {
			CTRecordInfo info = mRecordList.get(i);

			if (info.isChecked()) {
				File f = new File(info.getPath());
				// A checked record whose file is already gone stays in the list.
				if (f.exists()) {
					f.delete();
					mRecordList.remove(i);
					i--;
				}
			}
		}

		// The selection goes to the first record, or to -1 when none remain.
		if (mRecordList.size() == 0)
			mListAdapter.setCurrentPosition(-1);
		else
			mListAdapter.setCurrentPosition(0);

		mHandler.sendMessage(mHandler.obtainMessage(MSG_REDRAW_LIST));

		// Deleting every record closes the screen.
		if (mRecordList.size() == 0)
			finish();
	}

	// sub class
	private class ListAdapter extends BaseAdapter {
		/**
		 * Index of the selected record that play, rename, delete and share use; -1 once the list
		 * has been emptied.
		 */
		private int currentPosition = 0;
		private LayoutInflater inflater;
		private ArrayList<CTRecordInfo> recordList;
		private int colorMyBlue = 0;
		private int colorTitle = 0;
		private int colorSummary = 0;
		private Animation animation1;
		private Animation animation2;
		private int checkedCount = 0;
		private boolean isActionModeShowing;
		private ActionMode mActionMode;
		/**
		 * Select-all state flipped by initChecked(); initChecked(boolean) leaves it unchanged.
		 */
		private boolean isChecked = false;

		public ListAdapter(Context context, ArrayList<CTRecordInfo> recordList) {
			this.inflater = LayoutInflater.from(context);
			this.recordList = recordList;
			colorMyBlue = context.getResources().getColor(R.color.my_blue);
			colorTitle = context.getResources().getColor(R.color.black_212121);
			colorSummary = context.getResources().getColor(R.color.gray_9B9B9B);

			animation1 = AnimationUtils.loadAnimation(context, R.anim.to_middle);
			animation2 = AnimationUtils.loadAnimation(context,
					R.anim.from_middle);
		}

		public void initChecked(boolean checked) {
			if (recordList != null) {
				for (int i = 0; i < recordList.size(); i++) {
					CTRecordInfo info = recordList.get(i);
					info.setChecked(checked);

				}
			}
		}

		public void initChecked() {
			if (recordList != null) {
				isChecked = !isChecked;
				for (int i = 0; i < recordList.size(); i++) {
					CTRecordInfo info = recordList.get(i);
					info.setChecked(isChecked);

				}
			}
		}

		// sets pressed current position.
		public void setCurrentPosition(int position) {
			currentPosition = position;
		}

		public int getCurrentPosition() {
			return currentPosition;
		}

		/**
		 * Indexes the list directly, so callers need a current position inside the list.
		 */
		public String getCurrentPath() {
			if (recordList != null) {
				return recordList.get(currentPosition).getPath();
			} else {
				return null;
			}
		}

		public String getCurrentName() {
			if (recordList != null) {
				return recordList.get(currentPosition).getName();
			} else {
				return null;
			}
		}

		@Override
		public int getCount() {
			return recordList.size();
		}

		/**
		 * Returns the position itself rather than a record; getView reads recordList directly
		 * instead.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Holds a row's child views in the row's tag, so recycled rows skip findViewById.
		 */
		class ViewHolder {
			TextView nameLabel;
			TextView createdTimeLabel;
			TextView playTimeLabel;
			TextView fileSizeLabel;
			ImageView icon;
		}

		/**
		 * Rows are recycled, so the icon listener and every colour and image are set again on each
		 * call; otherwise a row would show a previous row's state.
		 */
		@Override
		public View getView(final int pos, View view, ViewGroup parent) {
			ViewHolder holder;
			if (view == null) {
				view = inflater.inflate(R.layout.player_list_item, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) view
						.findViewById(R.id.player_list_item_icon);
				holder.nameLabel = (TextView) view
						.findViewById(R.id.player_list_item_name_label);
				holder.createdTimeLabel = (TextView) view
						.findViewById(R.id.player_list_item_created_time_label);
				holder.playTimeLabel = (TextView) view
						.findViewById(R.id.player_list_item_time_label);
				holder.fileSizeLabel = (TextView) view
						.findViewById(R.id.player_list_item_size_label);

				holder.nameLabel.getPaint().setFakeBoldText(true);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			final CTRecordInfo rInfo = recordList.get(pos);
			// The listener captures this row's position and record. A tap flips the record's check
			// through the two-part animation and posts the switch to delete mode.
			holder.icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mPlayerState == PLAY_STOP) {
						// Only when mediaplayer is stopped.
						holder.icon.clearAnimation();
						holder.icon.setAnimation(animation1);
						holder.icon.startAnimation(animation1);

						// The two animations are shared by all rows, and this replaces their
						// listener, so only the last tapped row reacts when they run.
						setAnimListners(rInfo, holder.icon, pos);
						mHandler.sendMessage(mHandler.obtainMessage(
								MSG_CHAGE_MODE, MSG_CHAGE_MODE, pos));
					} else {
						Toast.makeText(UIPlayer.this, R.string.click_icon_noti,
								Toast.LENGTH_SHORT).show();
					}
				}
			});
			if (rInfo != null) {
				holder.nameLabel.setText(rInfo.getName());
				holder.createdTimeLabel.setText(rInfo.getCreatedDate());
				holder.playTimeLabel.setText(rInfo.getPlayTime());
				holder.fileSizeLabel.setText(rInfo.getSize());
			}

			// A check mark takes precedence over the selection icon; otherwise the selected row
			// shows the filled note.
			if (!rInfo.isChecked()) {
				if (currentPosition == pos) {
					holder.icon.setImageResource(R.drawable.musical_note_icon);
				} else {
					holder.icon
							.setImageResource(R.drawable.musical_note_not_icon);
				}
			} else {
				holder.icon.setImageResource(R.drawable.ic_checked);
			}

			// The selected row is drawn in blue; other rows use the title colour for the name and
			// the summary colour for the details.
			if (currentPosition == pos) {
				holder.nameLabel.setTextColor(colorMyBlue);
				holder.createdTimeLabel.setTextColor(colorMyBlue);
				holder.playTimeLabel.setTextColor(colorMyBlue);
				holder.fileSizeLabel.setTextColor(colorMyBlue);
			} else {
				holder.nameLabel.setTextColor(colorTitle);
				holder.createdTimeLabel.setTextColor(colorSummary);
				holder.playTimeLabel.setTextColor(colorSummary);
				holder.fileSizeLabel.setTextColor(colorSummary);
			}

			return view;
		}

		/**
		 * One listener serves both animations. When the first one starts, the icon switches to the
		 * second; when the second starts, the record's check flips, and each end redraws the icon
		 * from the check state.
		 */
		private void setAnimListners(final CTRecordInfo recordInfo,
				final ImageView icon, final int position) {
			Animation.AnimationListener listener = new Animation.AnimationListener() {

				@Override
				public void onAnimationRepeat(Animation animation) {
					// do none
				}

				@Override
				public void onAnimationStart(Animation animation) {
					if (animation == animation1) {
						icon.clearAnimation();
						icon.setAnimation(animation2);
						icon.startAnimation(animation2);
					} else {
						// The check changes exactly once per tap, at the start of the second half,
						// so the end handler already sees the new value.
						recordInfo.setChecked(!recordInfo.isChecked());
					}
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (!recordInfo.isChecked()) {
						if (currentPosition == position) {
							icon.setImageResource(R.drawable.musical_note_icon);
						} else {
							icon.setImageResource(R.drawable.musical_note_not_icon);
						}
					} else {

						icon.setImageResource(R.drawable.ic_checked);
					}

				}

				private void setCount() {
					if (recordInfo.isChecked()) {

						checkedCount++;
					} else {
						if (checkedCount != 0)
							checkedCount--;
					}
				}

				private void setActionMode() {

					if (checkedCount > 0) {

						// The flag is set to true here but no ActionMode is started, so
						// mActionMode is only used when it is not null.
						if (isActionModeShowing == false)

							isActionModeShowing = true;
					} else {
						if (mActionMode != null) {
							mActionMode.finish();
							isActionModeShowing = false;
						}
					}
					if (mActionMode != null) {
						mActionMode.setTitle(String.valueOf(checkedCount));
					}

					notifyDataSetChanged();
				}

			};

			animation1.setAnimationListener(listener);
			animation2.setAnimationListener(listener);
		}

	}

	private class ListViewItemClickListener implements
			AdapterView.OnItemClickListener {

		/**
		 * Only in normal mode. Queued elapsed ticks are removed before MSG_CLICK_PLAY restarts
		 * playback for the tapped row.
		 */
		public void onItemClick(AdapterView<?> parent,
				View view, int position, long id) {
			if (!isDeleteMode()) {
				mHandler.removeMessages(MSG_TIMER);
				mHandler.sendMessage(mHandler.obtainMessage(MSG_CLICK_PLAY,
						position, position));
			}
		}
	}

	private class ListViewItemLongClickListener implements
			AdapterView.OnItemLongClickListener {

		/**
		 * Returns true in both modes, so a long press never also triggers the item click.
		 */
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (!isDeleteMode())
				mHandler.sendMessage(mHandler.obtainMessage(
						MSG_LONG_CLICK_PLAY, position, position));

			return true;
		}
	}

	/**
	 * Read recorded files in sd card, and add them to list.
	 */
	private class RecordWorkerTask extends AsyncTask<Integer, Integer, Integer> {
		private Context context = null;
		private String workPath = null;
		private Dialog progress = null;
		private ArrayList<CTRecordInfo> recordList = null;

		/**
		 * The progress dialog uses the activity context and cannot be cancelled, so the screen
		 * stays blocked until the scan ends.
		 */
		public RecordWorkerTask(Context context, String path) {
			workPath = path;
			this.context = context;
			recordList = new ArrayList<CTRecordInfo>();
			progress = new Dialog(this.context, R.style.onlyCircleProgress);
			progress.setCancelable(false);
			progress.addContentView(new ProgressBar(this.context),
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress.show();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			recordList.clear();
			File parent = new File(workPath);
			// get list-data - file name
			String[] recordFileList = parent.list();
			// A missing or unreadable folder gives a null listing, and the task ends with an empty
			// list.
			if (recordFileList == null)
				return 0;

			// One player is reused for every file. reset() before each file lets its setDataSource
			// be accepted even after a failed one, and the player is released once after the loop.
			MediaPlayer player = new MediaPlayer();
			CNTimer timer = new CNTimer();
			for (int index = 0; index < recordFileList.length; index++) {
				String name = recordFileList[index];
				CTRecordInfo info = new CTRecordInfo();
				// The last four characters are dropped as the extension. Example: memo.mp3 becomes
				// memo.
				info.setName(name.substring(0, name.length() - 4));
				String path = workPath + "/" + recordFileList[index];
				info.setPath(path);
				// details are read only for existing regular files
				File f = new File(path);
				// Directories and entries that vanished still appear in the list, with only a name
				// and path.
				if (f.exists() && f.isFile()) {

					// set created date
					String dateStr = "";

					try {
						dateStr = DateFormat.format("yyyy/MM/dd aa h:mm:ss",
								f.lastModified()).toString();
						// Both the raw modification time and its formatted text are stored on the
						// record.
						info.setCreatedDate(f.lastModified());
						info.setCreatedDate(dateStr);
					} catch (Exception e1) {
					}

					// set file size
					float flength = f.length();
					// Size in megabytes with one decimal. Example: 2,621,440 bytes / 1024 / 1024 =
					// 2.5, shown as 2.5 MB. The .# pattern drops the leading zero, so 524,288
					// bytes shows .5 MB, and an empty file shows 0 MB.
					if (flength == 0) {
						info.setSize("0 MB");
					} else {
						info.setSize(new DecimalFormat(".#").format(flength / 1024
								/ 1024)
								+ " MB");
					}

					try {
						player.reset();
						player.setDataSource(path);
						player.prepare();

						// The play time comes from the prepared duration. If loading fails, the
						// play time stays unset and the file is still listed.
						timer.init(player.getCurrentPosition(),
								player.getDuration());
						info.setPlayTime(timer.getTargetFormTime());
					} catch (IOException e) {
						Glog.e(TAG, e.toString());
						e.printStackTrace();
					} catch (Exception e) {
						Glog.e(TAG, e.toString());
						e.printStackTrace();
					}
				}

				recordList.add(info);
			}

			player.release();
			return 0;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(Integer result) {
			// The dialog closes first, then the list is sorted with SortBaseOnName on the main
			// thread. It is passed whole in msg.obj, and MSG_REDRAW_LIST appends it to
			// mRecordList.
			progress.dismiss();

			// sort by name
			Collections.sort(recordList, new SortBaseOnName());
			// redraw list
			mHandler.sendMessage(mHandler.obtainMessage(MSG_REDRAW_LIST, 0, 0,
					recordList));
		}

	}

}
