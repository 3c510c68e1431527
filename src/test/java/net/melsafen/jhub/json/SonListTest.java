package net.melsafen.jhub.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;

import java.util.GregorianCalendar;

import net.melsafen.jhub.service.JSonService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Server bodies read with the Gson that JSonService uses for every response.
 */
@RunWith(RobolectricTestRunner.class)
public class SonListTest {

    @Test
    public void serverBodiesFillResponses() {
        Gson gson = JSonService.getGson();

        SonList list = gson.fromJson("{\"errorCode\":0,\"listName\":\"New books\",\"warnings\":[\"w\"],"
                + "\"items\":[{\"uuid\":11,\"title\":\"First\",\"cost\":5000,\"itemType\":9},{\"uuid\":12,\"title\":\"Second\"}]}",
                SonList.class);
        assertEquals(Integer.valueOf(0), list.getErrorCode());
        assertEquals("New books", list.getListName());
        assertEquals("w", list.getWarnings().get(0));
        assertEquals(2, list.getItems().size());
        assertEquals(Long.valueOf(12), list.getItems().get(1).getUuid());
        assertEquals(Long.valueOf(5000), list.getItems().get(0).getCost());
        assertEquals(9, list.getItems().get(0).getItemType());

        SonSuccess failure = gson.fromJson("{\"errorCode\":461,\"errorDetail\":\"bad ticket\"}", SonSuccess.class);
        assertEquals(Integer.valueOf(461), failure.getErrorCode());
        assertEquals("bad ticket", failure.getErrorDetail());
        assertNull(gson.fromJson("{}", SonSuccess.class).getErrorCode());

        SonSuggestionList dated = gson.fromJson("{\"sonSuggestions\":[{\"subdate\":\"2024/03/05 10:20:30\"}]}",
                SonSuggestionList.class);
        assertEquals(new GregorianCalendar(2024, 2, 5, 10, 20, 30).getTime(),
                dated.getSonSuggestions().get(0).getSubdate());
    }
}
