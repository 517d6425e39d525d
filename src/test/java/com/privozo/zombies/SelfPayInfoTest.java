/*
 * Checks how SelfPayInfo.init maps a single-quoted pay string onto its fields and how getValue
 * reads raw keys. Single letters map to fields, for example a→product_id, c→order_id, d→amt and
 * f→notice_url. getValue returns any key as a string, gives "" for an absent key, and turns the
 * number 7 into "7". With c removed, only order_id stays null and role_name is still filled; with
 * level renamed, level, vip, amt and i stay null.
 */
package com.privozo.zombies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelfPayInfoTest {
    private static final String PAY = "{'a':'p1','c':'o1','productName':'Gems','productDesc':'100 gems','ucid':'r1',"
            + "'uid':'u1','userName':'Zed','level':'9','vip':'2','d':'600','serverId':'s1','serverName':'One',"
            + "'e':'ext','f':'http://notice','h':'H','i':'I','extra':7}";

    @Test
    public void initFillsTheFieldsFromThePayString() {
        SelfPayInfo info = new SelfPayInfo();
        info.init(PAY);
        assertEquals(List.of("p1", "o1", "Gems", "100 gems", "r1", "u1", "Zed", "9", "2", "600", "s1", "One",
                "ext", "http://notice", "H", "I"), Arrays.asList(info.product_id, info.order_id, info.productName,
                info.productDesc, info.role_id, info.uid, info.role_name, info.level, info.vip, info.amt,
                info.serverId, info.serverName, info.ext, info.notice_url, info.h, info.i));
        assertEquals("7", info.getValue("extra"));
        assertEquals("", info.getValue("missing"));
    }

    @Test
    public void missingRequiredKeyLeavesTheLaterFieldsNull() {
        SelfPayInfo info = new SelfPayInfo();
        // Before init, getValue returns "" instead of throwing.
        assertEquals("", info.getValue("a"));
        info.init(PAY.replace("'c':'o1',", "").replace("'level'", "'lvl'"));
        assertNull(info.order_id);
        assertEquals("Zed", info.role_name);
        // Arrays.asList is used because List.of rejects null elements.
        assertEquals(Arrays.asList(null, null, null, null), Arrays.asList(info.level, info.vip, info.amt, info.i));
        assertEquals("p1", info.getValue("a"));
    }
}
