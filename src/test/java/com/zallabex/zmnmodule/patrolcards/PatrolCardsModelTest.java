package com.zallabex.zmnmodule.patrolcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

import standin.card.CardInRange;
import standin.card.PatrolCard;

@RunWith(RobolectricTestRunner.class)
public class PatrolCardsModelTest {

    private boolean linked;

    /** The card singletons outlive a test; each test starts without a link. */
    @Before
    public void resetCardSingletons() throws Exception {
        for (String[] f : new String[][]{{"PatrolCardsModel", "mPatrolCardsModel"}, {"BlueToothManage", "mBlueToothManage"},
                {"BlueToothStateManage", "mBlueToothStateManage"}, {"BlueToothStateManage", "mBlueToothStateManageTeam"}}) {
            Field field = Class.forName("com.zallabex.zmnmodule.patrolcards." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
    private int battery = -1;
    private int frequency = -1;
    private int residual = -1;
    private int total = -1;
    private Boolean deleted;

    @Test
    public void connectsToSavedCardAnswersQueriesAndDeletesAllRecords() {
        Context context = RuntimeEnvironment.getApplication();
        PatrolCard card = new PatrolCard("C4:DE:E2:10:20:30", "WT_102030");
        CardInRange.put(card);
        BlueToothStateManage.getBlueToothStateManage().setBlueToothMac(context, card.getAddress(), "----WT_102030");
        PatrolCardsInterfaces model = PatrolCardsModel.getInstance();
        model.setPatrilCardsCallBack(new PatrolCardsCallback() {
            @Override
            public void blueToothLinkResult(boolean link) {
                linked = link;
            }

            @Override
            public void gainElectricQuantity(int electricQuantity) {
                battery = electricQuantity;
            }

            @Override
            public void gainLocationFrequency(int seconds) {
                frequency = seconds;
            }

            @Override
            public void gainResidualSpace(int residualSpace, int totalSpace) {
                residual = residualSpace;
                total = totalSpace;
            }

            @Override
            public void deleteRecordResult(boolean isSucceed) {
                deleted = isSucceed;
            }
        }, context);

        BlueToothManage.getInstance().openAutoConnection(context);
        idle();
        assertTrue(linked);
        assertTrue(BlueToothStateManage.getBlueToothStateManage().isBlueToothLinkState());

        model.getElectricQuantity();
        model.getLocationFrequency();
        model.getResidualSpace();
        idle();
        assertEquals(85, battery);
        assertEquals(5, frequency);
        assertEquals(3072, total);
        assertEquals(3072, residual);

        // a patrol makes the card store records (the app sets a 3 s frequency when it starts)
        model.setQueryState(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        model.setQueryState(false);
        idle();
        assertEquals(10, card.getRecordCount());

        model.deleteAllLocationInfo();
        idle();
        assertEquals(Boolean.TRUE, deleted);
        assertEquals(0, card.getRecordCount());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
