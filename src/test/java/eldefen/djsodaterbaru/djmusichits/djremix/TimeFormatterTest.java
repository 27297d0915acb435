package eldefen.djsodaterbaru.djmusichits.djremix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
    @Test
    public void minutesAndSecondsBelowAnHourHoursFromAnHourOn() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:00", TimeFormatter.format(60000));
        assertEquals("10:05", TimeFormatter.format(605000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("1:01:01", TimeFormatter.format(3661000));
        assertEquals("25:00:00", TimeFormatter.format(90000000));
    }
}
