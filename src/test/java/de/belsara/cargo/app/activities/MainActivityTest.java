package de.belsara.cargo.app.activities;

import static org.junit.Assert.assertEquals;

import de.belsara.cargo.app.AppTestBase;
import de.belsara.cargo.app.R;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

    @Test
    public void loginOpensTheOrderList() throws Exception {
        MainActivity main = startMain("fahrer").get();
        assertEquals(main.getString(R.string.order_list), main.getSupportActionBar().getTitle());
    }
}
