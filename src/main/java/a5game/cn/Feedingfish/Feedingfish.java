package a5game.cn.Feedingfish;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher activity: hands itself to the Java side that the native engine calls.
 */
public class Feedingfish extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		JNIFunc.init(this);
		A5DeviceManager.init(this);
	}
}
