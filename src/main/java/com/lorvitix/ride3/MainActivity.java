/*
 * Shows live readings from a Bluetooth serial device, times a ride and logs the readings to
 * SQLite. Each "rpm,w,h" message updates the shared fields and views and marks the session active.
 * A one-second timer advances the elapsed time and writes a row at session start, once a minute,
 * and one tick after the session ends. The session ends when seven ticks pass without a nonzero
 * rpm, or at the tick after a disconnect. The buttons and connection callbacks drive BluetoothSPP,
 * while onStart and onActivityResult turn Bluetooth on and start its service.
 */
package com.lorvitix.ride3;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.akexorcist.bluetotohspp.library.BluetoothSPP;
import app.akexorcist.bluetotohspp.library.BluetoothState;
import app.akexorcist.bluetotohspp.library.DeviceList;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity  {
    private static final String TAG = "MainActivity";

    /**
     * Stored as the code column of every inserted row.
     */
    String ID="00";

     /**
      * Latest readings kept as text: the data listener writes them and insertdb stores them. Tm2
      * stays "00:00" until the first message arrives.
      */
     String RPM2="0",SP2="0",CAD2="0",Tm2="00:00",W2="0",H2="0";
    /**
     * start is 1 while a nonzero rpm is arriving, and se/min hold the elapsed time. rr drops to 0
     * when a session has just ended and its closing row is still owed. conn counts ticks since the
     * last nonzero rpm, is -1 when idle, and ends the session once it reaches 6.
     */
    int start=0, se = 0, min = 0,rr=1,conn=-1;

    TextView Tm,RPM,SP,count1,count3,count4;
    ImageView led,img,img2;
    ImageButton btnEnd;
    SoundPool soundPool;
    int soundID,x1=0,y1=0;
    float rpm2;

    private BluetoothSPP bt;

    private DbOpenHelper mDbOpenHelper;

    long nowIndex;
    static ArrayList<String> arrayIndex = new ArrayList<String>();
    static ArrayList<String> arrayData = new ArrayList<String>();
    ArrayAdapter<String> arrayAdapter;

    TimerTask tt2;
    Timer timer1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        try {
            Log.d(TAG, "앱 시작");
            bt = new BluetoothSPP(this); //Initializing
            btnEnd =  findViewById(R.id.btnEnd);
            if(!bt.isBluetoothAvailable()) { //블루투스 사용 불가
                Toast.makeText(getApplicationContext()
                        , "블루투스 사용 불가"
                        , Toast.LENGTH_SHORT).show();
                finish();
            }

            Tm =  findViewById(R.id.Tm);
            ImageButton btnConnect =  findViewById(R.id.btnConnect);

            screenOnOff(1); //화면 켜두기
            // open() must come before create() and getResult(), since both use the handle it sets.
            mDbOpenHelper = new DbOpenHelper(this);
            mDbOpenHelper.open();
            mDbOpenHelper.create();

            // Shows the Tm text of the newest stored row, or nothing on an empty table, until live
            // data replaces it.
            Tm.setText(mDbOpenHelper.getResult());
            led = findViewById(R.id.led);//실시간 표시 이미지
            RPM = findViewById(R.id.RPM); //RPM값
            SP = findViewById(R.id.SP);//속도값
            count1 = findViewById(R.id.count1);
            count3 = findViewById(R.id.count3);
            count4 = findViewById(R.id.count4);
            // Allows up to five overlapping beeps; soundID is played at session start and end.
            soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);//사운드설정
            soundID = soundPool.load(this, R.raw.beep, 1);

            timer1 = new Timer();
            // Runs once a second on a Timer thread, not the UI thread, so the led is changed
            // through led.post and the shared fields here are touched without synchronization.
            TimerTask tt1 = new TimerTask() {
                @Override
                public void run() {
                    Log.d(TAG, "타이머1");
                    if (start != 0) {
                        if(conn==0){
                            led.post(() -> led.setImageResource(R.drawable.l_on));//연결시 on
                        }
                        // se and min are both still 0 only on the first tick of a session, so this
                        // writes the opening row and beeps once.
                        if(se==0&&min==0){
                            insertdb();
                            led.post(() -> led.setImageResource(R.drawable.l_on));
                            soundPool.play(soundID, 1, 1, 0, 0, 1);
                        }
                        // For example, at min 2 and se 59 this tick moves to min 3, se 0 and logs
                        // a row, giving one row per elapsed minute.
                        if (se == 59) {
                            min += 1;
                            se = 0;
                            insertdb();
                        } else {
                            se += 1;
                        }

                    } else {
                        // rr is 0 only on the tick right after the conn branch below ended the
                        // session. The closing row is written once, then rr=1 prevents repeats;
                        // after that the time stays held at zero.
                        if(rr==0){
                            insertdb();
                            led.post(() -> led.setImageResource(R.drawable.l_off));
                            rr=1;
                            soundPool.play(soundID, 1, 1, 0, 0, 1);
                        }else{
                            se=0;min=0;
                        }
                    }//비연결 시 OFF

                    // Trace: a nonzero rpm sets conn to 0, and ticks raise it 1 through 6. The
                    // seventh tick finds 6, resets the counters and sets rr=0, so the next tick
                    // writes the closing row. A conn of -1 keeps the timer idle.
                    if (conn < 6&&conn>-1) {
                        conn++;
                    } else {
                        if(conn==-1){
                            start=0;
                            se=0;min=0;
                        }else{
                            start = 0;
                            conn=-1;
                            se=0;min=0;
                            rr=0;
                        }

                    }

                }
            };
            // First run is immediate, then it repeats every 1000 ms.
            timer1.schedule(tt1, 0, 1000);


            bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
                @Override
                public void onDataReceived(byte[] data, String message) {
                    //입력된 데이터 처리
                    Log.d(TAG, "수신");
                    try {
                        int rpm;
                        // The message must read "rpm,w,h" with integers; too few fields or a bad
                        // number goes to the catch below before anything is stored.
                        String[] arr = message.split(",");
                        rpm = Integer.parseInt(arr[0]);
                        int w = Integer.parseInt(arr[1]);
                        int h = Integer.parseInt(arr[2]);
                        RPM2=arr[0];
                        W2=arr[1];
                        H2=arr[2];
                        // An rpm of 0 stops the clock but leaves conn counting, so the session
                        // still closes through the conn timeout.
                        if (rpm == 0) {
                            start = 0;
                        } else {
                            start = 1;
                            conn=0;
                            // Shows the elapsed time from the timer; for example, min 3 and se 7
                            // display "03:07".
                            Tm.setText(String.format("%02d:%02d",min,se));
                        }

                        RPM.setText(Integer.toString(rpm));//받은 RPM을 텍스트뷰
                        // Truncated toward zero: rpm 100 gives 36.0, shown as "36", and rpm 57
                        // gives 20.52, shown as "20".
                        SP2 = Integer.toString((int)(rpm * 0.36));//속도계산
                        SP.setText(SP2);//속도

                        CAD2="0";
                        // Tm2 copies whatever Tm shows, so a row stores the last displayed time,
                        // not the timer's current value.
                        Tm2=Tm.getText().toString();

                        AniMove(w,h);
                    }
                    catch(Exception e)
                    {
                        Log.d(TAG, "에러 e = ", e);
                    }

                    Log.d(TAG, "수신 끝");
                }
            });
            bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                @Override
                public void onDeviceConnected(String name, String address) {
                    Log.d(TAG, "장치연결");
                    Toast.makeText(getApplicationContext()
                            , "연결됨 " + name + "\n" + address
                            , Toast.LENGTH_SHORT).show();
                    btnConnect.setEnabled(false);
                    btnConnect.setBackgroundResource(R.drawable.blt_2);
                    btnEnd.setEnabled(true);
                    btnEnd.setBackgroundResource(R.drawable.blt_3);
                }
                @Override
                public void onDeviceDisconnected() {
                    Log.d(TAG, "장치연결해제");
                    Toast.makeText(getApplicationContext()
                            , "연결 해제 "
                            , Toast.LENGTH_SHORT).show();
                    btnConnect.setEnabled(true);
                    start=0;
                    // Setting conn to 6 makes the next tick end the session and queue the closing
                    // row, just as a timeout would.
                    conn=6;
                    btnConnect.setBackgroundResource(R.drawable.blt_1);
                    btnEnd.setEnabled(false);
                    btnEnd.setBackgroundResource(R.drawable.blt_4);
                }

                @Override
                public void onDeviceConnectionFailed() {
                    Log.d(TAG, "연결실패");
                    Toast.makeText(getApplicationContext()
                            , "연결 실패"
                            , Toast.LENGTH_SHORT).show();
                    btnConnect.setEnabled(true);
                    start=0;
                    btnConnect.setBackgroundResource(R.drawable.blt_1);
                    btnEnd.setEnabled(false);
                    btnEnd.setBackgroundResource(R.drawable.blt_4);
                }
            });

            //Connect to a bluetooth device
            btnConnect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same button disconnects when connected and otherwise opens the device
                    // picker, whose result arrives in onActivityResult.
                    if(bt.getServiceState() == BluetoothState.STATE_CONNECTED) {
                        bt.disconnect();
                    } else {
                        Intent intent = new Intent(getApplicationContext(), DeviceList.class);
                        startActivityForResult(intent, BluetoothState.REQUEST_CONNECT_DEVICE);
                    }
                }
            });
            // Disconnect from bluetooth device
            btnEnd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bt.stopService();
                    Log.d(TAG, "장치 연결 해제");
                }});
        }catch(Exception e)
        {
            Log.d(TAG, "에러 e = ", e);
        }
}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops further ticks, so nothing is inserted after the activity is
        // destroyed.
        timer1.cancel();
        bt.stopService();
    }
    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "장치 연결 관련");
        // If Bluetooth is off, the enable request's answer is handled in onActivityResult, which
        // starts the service there instead.
        if(!bt.isBluetoothEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), BluetoothState.REQUEST_ENABLE_BT);
        } else {
            if(!bt.isServiceAvailable()) {
                bt.setupService();
                bt.startService(false);
                setup();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {//디바이스 선택 from 페어링 기기
        super.onActivityResult(requestCode, resultCode, data);
        // A successful device pick hands its Intent to bt.connect; a refusal to enable Bluetooth
        // closes the activity.
        if(requestCode == BluetoothState.REQUEST_CONNECT_DEVICE) {
            if(resultCode == Activity.RESULT_OK)
                bt.connect(data);
        } else if(requestCode == BluetoothState.REQUEST_ENABLE_BT) {
            if(resultCode == Activity.RESULT_OK) {
                bt.setupService();
                bt.startService(false);
                setup();
            } else {
                Toast.makeText(getApplicationContext()
                        , "Bluetooth was not enabled."
                        , Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }


    public void setup() {
    }

    public String setTextLength(String text,int length){
        Log.d(TAG, "길이...?");

        // Pads with trailing spaces up to length: "ab" with length 4 becomes "ab  ". Longer text
        // is returned unchanged.
        if(text.length() < length){
            int gap = length - text.length();

            for(int i = 0; i < gap; i++){
                text = text + " ";
            }
        }
        return text;
    }
    public void AniMove(int x,int y){
        Log.d(TAG, "애니메이션");
        // Every branch ends with count1 showing x and count4 showing 100 - x. For example, x=30
        // gives temp 70, so the views show "30" and "70".
        if(x < 50) {
            int temp = 50 - x + 50;
            count1.setText(Integer.toString(100 - temp));
            count4.setText(Integer.toString(temp));
        }else if(x==50){
            count1.setText("50");
            count4.setText("50");
        } else{
            int temp2 = 100 - x;
            count1.setText(Integer.toString(100 - temp2));
            count4.setText(Integer.toString(temp2));
        }
        // Shows the signed distance from 50: y=30 gives "+20", y=70 gives "-20", and y=50 gives
        // "0".
        if(y<50){
            count3.setText("+"+(50-y));
        }else{
            if(y==50){
                count3.setText("0");
            }else{
                count3.setText("-"+(y-50));
            }
        }
        Log.d(TAG, "애니메이션 끝");
    }
    private void insertdb(){
        Log.d(TAG, "데이터베이스");
        // open() builds a new helper and writable handle on every insert, replacing the static mDB
        // each time, so the previous handle is closed first.
        mDbOpenHelper.close();
        mDbOpenHelper.open();
        mDbOpenHelper.insertColumn(ID, RPM2, SP2, CAD2, Tm2, W2, H2);
    }
    public void screenOnOff(int num){
        // 1 keeps the screen on while this window is shown; any other value clears that flag.
        if(num==1){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
