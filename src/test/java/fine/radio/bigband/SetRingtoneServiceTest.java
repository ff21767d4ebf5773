package fine.radio.bigband;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    @Test
    public void probe() throws Exception {
        android.content.res.AssetManager a = RuntimeEnvironment.getApplication().getAssets();
        for (String s : a.list("")) System.out.println("ASSET " + s);
        for (String s : a.list("images")) System.out.println("ASSET images/" + s);
    }
}
