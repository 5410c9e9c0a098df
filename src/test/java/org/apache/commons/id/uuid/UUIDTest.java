package org.apache.commons.id.uuid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UUIDTest {

    @Test
    public void nameUUIDFromStringGivesTheRfc4122Version5Uuid() {
        UUID dns = new UUID("6ba7b810-9dad-11d1-80b4-00c04fd430c8");
        assertEquals("886313e1-3b8a-5372-9b90-0c9aee199e5d",
                UUID.nameUUIDFromString("python.org", dns, "SHA1").toString());
    }
}
