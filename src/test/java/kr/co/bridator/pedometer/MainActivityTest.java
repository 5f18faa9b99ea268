package kr.co.bridator.pedometer;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import app.update.AppUpdater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void opensWithTodaysStepsAndUpdateArea() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("오늘 0걸음", ((TextView) activity.findViewById(R.id.today_steps)).getText().toString());
        assertEquals(activity.updater, AppUpdater.instance);
    }
}
