/*
 * Animates a kingfisher over a chosen background as a live wallpaper engine. drawFrame paints one
 * frame and re-posts a FrameRunnable every 25 ms while visible, so the handler drives the loop.
 * Single taps set a hover point and reset a frame counter; once the counter passes a random
 * threshold, the bird flies to a fixed spot and then sits on a still image. Surface size sets the
 * orientation, scale matrices and vertical offset that drawFrame reads, and shared preferences
 * choose a black, bundled or system-wallpaper background. A trial check against the package file's
 * modification time can overlay a message, and a double tap opens a store page.
 */
package ixrinor.livewallpaper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/**
 * Acts as its own preference listener and gesture listener; gestureDetector routes touch events
 * back into the listener methods below.
 */
public final class KingfisherEngine extends WallpaperService.Engine implements SharedPreferences.OnSharedPreferenceChangeListener,
GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {
	/**
	 * Its preview and needsRedraw flags are shared with FrameRunnable and decide whether a posted
	 * frame is drawn.
	 */
	final RootWallpaperService service;//ライブ壁紙Service
	/**
	 * Created on the constructing thread's looper, and frameTask is posted to it. drawFrame
	 * removes pending posts before re-posting, so it keeps at most one frame queued.
	 */
	private final Handler handler; //handler
	private final Runnable frameTask; //描画処理のRunnable
	/**
	 * Set by onVisibilityChanged and cleared when the surface is destroyed; drawFrame re-posts
	 * only while it is true.
	 */
	private boolean visible; //壁紙が見えているか
	/**
	 * Slot 0 stays null; slots 1 to 3 are flight frames cycled by birdIndex, and slot 4 is the
	 * perched frame.
	 */
	private final Bitmap[] birdBitmaps = new Bitmap[5]; //birdのbitmapの配列
	private final Paint backgroundPaint, birdPaint;//各Paint
	private Bitmap background;//各Bitmap
	/**
	 * orientation is 0 for portrait and 1 for landscape. backgroundMode is 1 for black, 2 for the
	 * bundled image and 3 for the system wallpaper. frameCounter counts frames since the last tap
	 * against flightThreshold.
	 */
	private int birdIndex,trialExpired,screenHeight,screenWidth,orientation,backgroundMode,buyMode,
	targetOffsetX,targetOffsetY,flightThreshold,idleCounter,frameCounter; //int値変数
	/**
	 * scrollX eases toward targetScrollX and tilt toward targetTilt, in degrees. touchX and touchY
	 * hold the last single-tap position.
	 */
	private float scrollX, targetScrollX,offsetY,touchX, touchY,targetTilt,tilt; //float値変数
	/**
	 * scale is recomputed every frame from the screen and background widths; birdX and birdY are
	 * the bird's current canvas position.
	 */
	float scale, birdX, birdY;
	private SharedPreferences prefs;
	private GestureDetector gestureDetector;
	Random random;
	/**
	 * Set in onSurfaceChanged from the surface width so that bitmaps scale with the screen.
	 */
	private Matrix backgroundMatrix,birdSmallMatrix,birdMediumMatrix,birdLargeMatrix; //各モードの拡大縮小
	
//コンストラクタ
	public KingfisherEngine(RootWallpaperService service,Resources res) { //読み込み時重要処理全部
        // Engine is an inner class of WallpaperService, so its constructor needs the outer service
        // instance.
        service.super();
        this.service = service;
        scale = 1;
        handler = new Handler();
        touchX = 0;
        touchY = 0;
        birdSmallMatrix = new Matrix();
        birdLargeMatrix = new Matrix();
        birdMediumMatrix = new Matrix();
        backgroundMatrix = new Matrix();
        backgroundPaint = new Paint();
        birdPaint = new Paint();
        // A single task instance lets removeCallbacks cancel exactly the pending frame.
        frameTask = new FrameRunnable(this); //この描画Runnableでonoffを制御
        buyMode = 1;
        backgroundMode = 1;
		birdIndex = 1;
		frameCounter = 0;
		// With the counter at 0 and the threshold at 200, the bird first hovers around touch point
		// (0,0) for 200 frames before its first flight.
		flightThreshold=200;
		idleCounter=0;
		targetOffsetX=0;
		targetOffsetY=0;
		targetTilt=1;
		tilt=1;
		birdX=500;
		birdY=500;
		random = new Random();
		trialExpired = 0; //試用OVER→1
		// prefs must be assigned before the forced call below, which reads the mode from it.
		prefs = service.getSharedPreferences("ixrinor.livewallpaper",Context.MODE_PRIVATE); //設定ファイル読み込み
		prefs.registerOnSharedPreferenceChangeListener(this); //処理変更
		// A null key reads the mode at once, since the key is ignored. The background it may set
		// is replaced on the next line, and onSurfaceChanged applies the preference again before
		// sizing is used.
		onSharedPreferenceChanged(prefs, null); //強制処理
		background = BitmapFactory.decodeResource(res, R.drawable.back); //背景の読込み
		// Fills slots 1 to 4 from drawables named kawa1 to kawa4, looked up by name.
		for (int i = 0; i < 4; i++) { //バード画像4枚読み込み
	            birdBitmaps[i+1] = BitmapFactory.decodeResource(res, res.getIdentifier("kawa" + (i+1), "drawable",
	            		"ixrinor.livewallpaper"));
	    }
    }
//メインの描画処理
	final void drawFrame() { //描画処理 
		
		// Trial check: the package file's last-modified time is packed into a yyyyMMdd number and
		// compared with today's date packed the same way.
		String path = service.getApplicationInfo().publicSourceDir;
		 
        long createDate = new File(path).lastModified();
 
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(createDate);
 
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH)+1;
        int day = cal.get(Calendar.DATE);
 
        String y = String.valueOf(year);
 
        String m = String.valueOf(month);
        // Zero-padding keeps month and day at two digits so the packed value has eight digits; for
        // example, month 3 becomes 03.
        if(month < 10) m = new StringBuilder().append(0).append(m).toString();
 
        String d = String.valueOf(day);
        if(day < 10) d = new StringBuilder().append(0).append(d).toString();
 
        long appDate = Long.parseLong(new StringBuilder().append(y).append(m).append(d).toString());

        Date da = new Date();
        SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMdd");
        long date = Long.parseLong(format1.format(da));
        
        // A difference above 1 between the packed numbers sets trialExpired. Nothing in this class
        // resets it, so the overlay stays for the engine's life.
        if(date - appDate > 1) {trialExpired = 1;
        //ここはテスト終了時の処理
        }
        final SurfaceHolder holder = getSurfaceHolder();
		// Returning on a null canvas also skips the re-post at the end, so the loop stops until an
		// event calls drawFrame again.
		Canvas canvas = holder.lockCanvas();//canvas取得
		if (canvas == null) {return;}//surfaceが無効な時は描画しない
        // Moves a tenth of the remaining distance per frame: from 0 toward -480, scrollX becomes
        // -48, then -91.2, and so on.
        scrollX += (targetScrollX - scrollX) / 10; //横場所を補完的に変化
        // The cast applies before the division, so this is float division. For a screen 1080 wide
        // and a background 1440 wide: 0.75 * 900 / 480 = 1.40625, giving a width of 2025.
        scale = (float) screenWidth / background.getWidth() * 900 / 480;
          

        // width is the scaled background width and serves only as the anchor for the flight target
        // below.
        final int width = (int) (background.getWidth() * scale);
       
        if (orientation == 0){ //スリーブポートレートモードの描画		
        	// A mode other than 1, 2 or 3 leaves the canvas without a background.
        	if(backgroundMode == 1) { //背景黒塗り 
                canvas.drawColor(Color.BLACK);
            }
        	if(backgroundMode == 2) { //背景標準モード
        		canvas.save();
        		// The background moves at a fifth of scrollX and is shifted down by offsetY, which
        		// centres it vertically.
        		canvas.translate(scrollX * 2 / 10, offsetY);//背景を補完的に変化させている
        		canvas.drawBitmap(background, backgroundMatrix, backgroundPaint);
        		canvas.restore();
            }
        	if(backgroundMode == 3) { //背景ギャラリーモード
                canvas.save();
                // Gallery mode draws the wallpaper bitmap unscaled at the full scrollX.
                canvas.drawBitmap(background, scrollX, 0, backgroundPaint); //端末の画像モード
        		canvas.restore();
            }
        	// Integer thirds of the first flight bitmap's size (for example, 300 becomes 100) are
        	// used both to offset the translate and as the rotation pivot.
        	final float bw = birdBitmaps[1].getWidth() * 1 / 3; //小モードBirdの大きさを取得
			final float bh = birdBitmaps[1].getHeight() * 1 / 3;
			frameCounter+=1; //飛ぶまでの計算その1(タッチしてからフレームがカウントアップされる)
			
			// Frames threshold+1 to threshold+23 fly toward the fixed spot; from threshold+24 on,
			// the perched bitmap 4 is drawn untilted at the last position.
			if(frameCounter > flightThreshold){ //飛ぶまでの計算その2(ランダムなフレーム数に設定)
				 if(frameCounter < flightThreshold + 24){ //刺すときと止まるときはアクションが違う
					// Each frame closes 1/10.5 of the x gap and 1/6.5 of the y gap, so y settles
					// sooner. With width 2025, the target is (675, 1620).
					birdX += ((width * 1 / 3) - birdX) / 10.5F; //"(目標座標-今の座標)"÷飛ぶスピード をage
					birdY += ((width * 4 / 5) - birdY) / 6.5F;
					tilt += ((0) - tilt) / 10;
					canvas.save(); //Canvas保存
					canvas.translate(birdX - bw, birdY - bh);//表示位置確定
					canvas.rotate(tilt, bw, bh);//傾き
					canvas.drawBitmap( birdBitmaps[birdIndex], birdSmallMatrix, birdPaint); //小モード
					canvas.restore(); //Canvas取り出し
					birdIndex++;//鳥の画像を切り替え
					// Flight frames run 1, 2, 3, then restart at 1 or 2 at random.
					if (birdIndex > 3) {birdIndex = random.nextInt(2) + 1;}//ランダムな画像に設定
			 }else{
					canvas.save();
					canvas.translate(birdX - bw, birdY - bh);
					canvas.drawBitmap( birdBitmaps[4], birdSmallMatrix, birdPaint); //小モード
					canvas.restore();
				}
		 }
		 else{//**********飛んでいる時のアクションと表示処理************
					// idleCounter paces the hovering. At 3 it picks a tilt in -15..14; above 5 it
					// picks an offset in x -50..49 and y -20..379 and a tilt in -12..17, then
					// restarts at 0..2, so changes come every four to six frames.
					idleCounter++;//一定時間毎に、止まって休むの動作そのに1
					if(idleCounter==3){targetTilt = (random.nextInt(30) - 15);}//各止まり時の傾き
					if(idleCounter > 5){//一定時間毎に、止まって休むの動作そのに2
						targetOffsetX = (random.nextInt(100) - 50);//各止まり時の場所
						targetOffsetY = (random.nextInt(400) - 20);//各止まり時の場所
						targetTilt = (random.nextInt(30) - 12);//各止まり時の傾き
						idleCounter = random.nextInt(3);//各フレーム毎の飛翔
					}
					// The bird eases toward the tap point plus offset, closing 1/12.5 of the x gap
					// and 1/15.5 of the y gap per frame.
					birdX +=((touchX + targetOffsetX) - birdX) / 12.5F;
				    birdY += ((touchY+ targetOffsetY) - birdY) / 15.5F;
				    tilt += (targetTilt - tilt) / 10;
			        canvas.save(); //Canvas保存
					canvas.translate(birdX - bw, birdY - bh);//表示位置確定
					canvas.rotate(tilt, bw, bh);//傾き
			        canvas.drawBitmap( birdBitmaps[birdIndex], birdSmallMatrix, birdPaint); //小モード
					canvas.restore(); //Canvas取り出し
					birdIndex++;//鳥の画像を切り替え
					// Hover frames cycle strictly 1, 2, 3.
					if (birdIndex > 3) {birdIndex = 1;}//再始動
			 }
       }
        // Mirrors the portrait branch, except that the flight target is (width/3, width/3) and the
        // bird is drawn with the smaller landscape matrix.
        if(this.orientation == 1){ //ランドスケープモードの描画(上と同じ)		
        	if(backgroundMode == 1) { //背景黒塗り 
                canvas.drawColor(Color.BLACK);
            }
        	if(backgroundMode == 2) { //背景標準モード
        		canvas.save();
        		canvas.translate(scrollX * 2 / 10, offsetY);
        		canvas.drawBitmap(background, backgroundMatrix, backgroundPaint);
        		canvas.restore();
            }
        	if(backgroundMode == 3) { //背景ギャラリーモード
                canvas.save();
                canvas.drawBitmap(background, scrollX, 0, backgroundPaint); //端末の画像モード
        		canvas.restore();
            }
        	final float bw = birdBitmaps[1].getWidth() * 1 / 3; //Birdの大きさを取得
			final float bh = birdBitmaps[1].getHeight() * 1 / 3;

			frameCounter+=1; //飛ぶまでの計算その1(タッチしてからフレームがカウントアップされる)
			
			if(frameCounter > flightThreshold){ //飛ぶまでの計算その2(ランダムなフレーム数に設定)
				 if(frameCounter < flightThreshold + 24){ //刺すときと止まるときはアクションが違う
					birdX += ((width * 1 / 3) - birdX) / 10.5F; //"(目標座標-今の座標)"÷飛ぶスピード をage
					birdY += ((width * 1 / 3) - birdY) / 6.5F;
					tilt += ((0) - tilt) / 10;
					canvas.save(); //Canvas保存
					canvas.translate(birdX - bw, birdY - bh);//表示位置確定
					canvas.rotate(tilt, bw, bh);//傾き
					canvas.drawBitmap( birdBitmaps[birdIndex], birdSmallMatrix, birdPaint); //小モード
					canvas.restore(); //Canvas取り出し
					birdIndex++;//鳥の画像を切り替え
					if (birdIndex > 3) {birdIndex = random.nextInt(2) + 1;}//ランダムな画像に設定
			 }else{
					canvas.save();
					canvas.translate(birdX - bw, birdY - bh);
					canvas.drawBitmap( birdBitmaps[4], birdSmallMatrix, birdPaint); //小モード
					canvas.restore();
				}
		 }
		 else{//**********飛んでいる時のアクションと表示処理************
					idleCounter++;//一定時間毎に、止まって休むの動作そのに1
					if(idleCounter==3){targetTilt = (random.nextInt(30) - 15);}//各止まり時の傾き
					if(idleCounter > 5){//一定時間毎に、止まって休むの動作そのに2
						targetOffsetX = (random.nextInt(100) - 50);//各止まり時の場所
						targetOffsetY = (random.nextInt(400) - 20);//各止まり時の場所
						targetTilt = (random.nextInt(30) - 12);//各止まり時の傾き
						idleCounter = random.nextInt(3);//各フレーム毎の飛翔
					}
					birdX +=((touchX + targetOffsetX) - birdX) / 12.5F;
				    birdY += ((touchY+ targetOffsetY) - birdY) / 15.5F;
				    tilt += (targetTilt - tilt) / 10;
			        canvas.save(); //Canvas保存
					canvas.translate(birdX - bw, birdY - bh);//表示位置確定
					canvas.rotate(tilt, bw, bh);//傾き
			        canvas.drawBitmap( birdBitmaps[birdIndex], birdSmallMatrix, birdPaint); //小モード
					canvas.restore(); //Canvas取り出し
					birdIndex++;//鳥の画像を切り替え
					if (birdIndex > 3) {birdIndex = 1;}//再始動
			 }
       }
        // Text height is 9% of the screen width; for example, 1080 gives 97.
        final int textSize = screenWidth * 9 / 100;
        // The overlay sets anti-alias, text size and a white colour on birdPaint, and these stay
        // set for later bird drawing.
        if(trialExpired ==1){ //TEST OVER 処理
        	birdPaint.setAntiAlias(true);
			birdPaint.setTextSize(textSize); //Text表示サイズ
			birdPaint.setColor(Color.argb(250, 255, 255, 255));//Text色
			// A translucent black fill dims the scene; the text lines then start at 1% of the
			// width, at 20% to 65% of the height.
			canvas.drawColor(Color.argb(220, 0, 0, 0)); //塗りつぶし
			canvas.drawText("Trial END", screenWidth * 1 / 100, screenHeight * 20 / 100, birdPaint);
			canvas.drawText("Get full ver(DoubleTap!)", screenWidth * 1 / 100, screenHeight * 30 / 100, birdPaint);
			canvas.drawText("*Kingfisher*", screenWidth * 1 / 100, screenHeight * 40 / 100, birdPaint);
			canvas.drawText("製品版を購入", screenWidth * 1 / 100, screenHeight * 55 / 100, birdPaint);
			canvas.drawText("(画面をダブルタップ！)", screenWidth * 1 / 100, screenHeight * 65 / 100, birdPaint);
		}
		
        
        holder.unlockCanvasAndPost(canvas); //canvas更新
        // Removing first keeps at most one pending frame even when drawFrame is called directly by
        // offset, surface or visibility events.
        handler.removeCallbacks(frameTask); //一旦post停止
		if (visible) {
                // The 25 ms delay aims at about 40 frames a second; each posted frame still draws
                // only if FrameRunnable's flags allow it.
                handler.postDelayed(frameTask, 25); //設定された秒数の後処理を実行
            }
    }
	@Override
	public final void onCreate(SurfaceHolder surfaceHolder) { //Engine初期化1
		super.onCreate(surfaceHolder);
		setTouchEventsEnabled(true);
		this.gestureDetector = new GestureDetector(this);
		// Clearing needsRedraw means that, for a non-preview engine, posted frames draw only after
		// onOffsetsChanged sets the flag.
		service.preview = isPreview();
		service.needsRedraw = false;
    }
	@Override
	public final void onDestroy() { //Engine終了
        super.onDestroy();
		prefs.unregisterOnSharedPreferenceChangeListener(this); //設定変更の監視を解除
		handler.removeCallbacks(frameTask);
		// A destroyed preview engine sets the shared flag, which lets FrameRunnable tasks of any
		// other engine on this service draw.
		if (service.preview) {
			service.needsRedraw = true;
		}
    }
	@Override
	public final boolean onDoubleTap(MotionEvent e) {//未使用
		return false;
	}
	@Override
	public final boolean onDoubleTapEvent(MotionEvent e) {//ダブルタップ反応
		// buyMode is set to 1 in the constructor and never changed in this class, so a double tap
		// opens the store details page through a view intent. NEW_TASK is required to start an
		// activity from a service.
		if (buyMode ==1){ //試用時
		    Intent intent = new Intent(Intent.ACTION_VIEW); //インテントでマーケットに飛ぶ
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse("market://details?id=kingfisher_rooty_pict.livewallpaper"));
			service.startActivity(intent);
		}
		return false;
	}

	@Override
	public final boolean onDown(MotionEvent e) {
		return false;
	}
	@Override
	public final boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		return false;
	}
	@Override
	public final void onLongPress(MotionEvent e) {
		
	}
	@Override
	//壁紙移動処理
	public final void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
			float yOffsetStep, int xPixelOffset, int yPixelOffset) {
		// drawFrame eases scrollX toward this offset over the following frames.
		targetScrollX = xPixelOffset;
		drawFrame();
		// Only non-preview engines set needsRedraw here, which restarts drawing through
		// FrameRunnable.
		if (!service.preview) {
			service.needsRedraw = true;
		}
	}
	@Override
	public final boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		return false;
	}
	@Override
	public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// The key argument is ignored, so any change re-reads the mode, defaulting to "1". A
		// non-numeric value throws NumberFormatException.
		backgroundMode = Integer.parseInt(prefs.getString(service.getResources().getString(R.string.preference_key),"1"));
		Resources res = service.getResources();
		if(backgroundMode ==3){
			// The cast throws ClassCastException if the wallpaper is not a BitmapDrawable. Mode 1
			// keeps the previous background, whose size drawFrame and onSurfaceChanged still read.
			background = ((BitmapDrawable)service.getWallpaper()).getBitmap();
		}
		if(backgroundMode ==2){
			background = BitmapFactory.decodeResource(res,R.drawable.back);
		}
	}
	@Override
	public final void onShowPress(MotionEvent e) { 
		
	}
	@Override
	public final boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}
	@Override
	public final boolean onSingleTapUp(MotionEvent e) { //シングルタップ反応
		 // Sets the hover anchor and resets frameCounter so the bird hovers again. It then draws a
		 // new threshold of 100..199 frames before the next flight.
		 touchX = e.getX();
		 touchY = e.getY();
		 frameCounter=0;
		 flightThreshold=random.nextInt(100)+100;
		 // Returning true marks the tap as handled.
		 return true;
	}
	@Override
	public final void onSurfaceChanged(SurfaceHolder holder, int format,int width, int height) {
		super.onSurfaceChanged(holder, format, width, height);
		// A square surface matches neither branch and keeps the previous orientation and matrices.
		if(width < height){ //portモード座標の指定
			orientation = 0;
			float backWidth = background.getWidth();
			float backHeight = background.getHeight();
			// With a surface 1080 wide and a background 1440 wide, scaleWidth is 0.75, so the
			// background scales by 0.9 and the portrait bird by 0.6.
			float scaleWidth = width / backWidth;
			backgroundMatrix.reset();
			backgroundMatrix.setScale(scaleWidth * 12 / 10, scaleWidth * 12 / 10); //背景拡大縮小
			birdSmallMatrix.setScale(8 * scaleWidth / 10, 8 * scaleWidth / 10);//小モードBirdの拡大縮小
			birdLargeMatrix.setScale(scaleWidth * 18 / 10, scaleWidth * 18 / 10);//大モードBirdの拡大縮小
			birdMediumMatrix.setScale(scaleWidth * 18 / 10, scaleWidth * 18 / 10);//中モードBirdの拡大縮小
			// Centres the 1.2x background: with height 1920 and a background 1000 high, offsetY is
			// (1920 - 900) / 2 = 510.
			offsetY = (height - scaleWidth * backHeight * 12 / 10) / 2;//背景Y場所
		}
		if(width > height){ //Landscapeモード座標の指定
			orientation = 1;
			float backWidth = background.getWidth();
			float backHeight = background.getHeight();
			float scaleWidth = width / backWidth;
			backgroundMatrix.reset();
			backgroundMatrix.setScale(scaleWidth * 12 / 10, scaleWidth * 12 / 10); //背景拡大縮小
			// In landscape the bird scales by 0.4 of the width ratio, half the portrait factor.
			birdSmallMatrix.setScale(scaleWidth * 4 / 10, scaleWidth * 4 / 10); //小モードBirdの拡大縮小
			birdLargeMatrix.setScale(scaleWidth * 12 / 10, scaleWidth * 12 / 10); //大モードBirdの拡大縮小
			birdMediumMatrix.setScale(scaleWidth * 12 / 10, scaleWidth * 12 / 10); //中モードBirdの拡大縮小
			offsetY = (height - scaleWidth * backHeight * 12 / 10) / 2;//背景Y場所
		}
        this.screenWidth=width; //各座標を変数に格納
        this.screenHeight=height; //上のに同じ
        // Re-reads the background mode, then draws a frame at the new size.
        onSharedPreferenceChanged(prefs, null);
        drawFrame();
        }
	@Override
	public final void onSurfaceCreated(SurfaceHolder holder) {
		super.onSurfaceCreated(holder);
	}
	@Override
	public final void onSurfaceDestroyed(SurfaceHolder holder) {
		super.onSurfaceDestroyed(holder);
        // Clearing visible stops drawFrame from re-posting, and removing the callback drops any
        // frame already queued.
        visible = false;
        handler.removeCallbacks(frameTask);
    }
	@Override
	public final void onTouchEvent(MotionEvent event) {  
	        // The detector calls back into onSingleTapUp and onDoubleTapEvent above.
	        gestureDetector.onTouchEvent(event);  
	}
	@Override
	public final void onVisibilityChanged(boolean visible) {
		this.visible = visible;
        if (visible) {
                // Drawing on becoming visible restarts the loop, because drawFrame re-posts while
                // visible is true.
                drawFrame();
            } else {
                // Without this, a queued frame would still run after the wallpaper is hidden.
                handler.removeCallbacks(frameTask);
            }
    }
}
