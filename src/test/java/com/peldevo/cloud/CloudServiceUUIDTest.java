/*
 * Checks the name-based UUIDs that CloudService computes for fulfilled books and classroom users
 * against fixed expected values, and checks that an empty resource is refused.
 */
package com.peldevo.cloud;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudServiceUUIDTest {
  private static final String DISTRIBUTOR = "d1d1d1d1-0000-4000-8000-000000000001";
  private static final String USER = "a0a0a0a0-0000-4000-8000-000000000002";

  @Test
  public void bookUUIDIsVersion5OfDistributorResourceUserAndIgnoresUrnPrefixes() {
    // uuid5(b54ed53c-..., "distributor&resource&user")
    String expected = "dddd9f62-5e05-5905-b4a3-30c7ddedc1e9";
    assertEquals(expected, CloudService.calculateFulfilledBookUUID(DISTRIBUTOR, "urn:res:42", USER));
    // Adding the urn:uuid: prefix to the distributor and the user must give the same UUID; the
    // resource keeps its own prefix in both calls.
    assertEquals(expected, CloudService.calculateFulfilledBookUUID(
        "urn:uuid:" + DISTRIBUTOR, "urn:res:42", "urn:uuid:" + USER));
  }

  @Test
  public void classroomUUIDLowercasesTheStudentAndFallsBackToTheClassroom() {
    // uuid5(a3b0c18e-..., "C42~ana") and uuid5(a3b0c18e-..., "C42")
    assertEquals("78d60d73-1432-5d1d-90e7-11db9e0c8303", CloudService.calculateUserUUIDForClassroom("C42", "Ana"));
    // The student name is lower-cased before hashing, and an empty student leaves only the
    // classroom id.
    assertEquals("a39eea9e-b022-596a-bb73-468a655b8d19", CloudService.calculateUserUUIDForClassroom("C42", ""));
  }

  @Test(expected = IllegalArgumentException.class)
  public void bookUUIDRejectsAnEmptyResource() {
    CloudService.calculateFulfilledBookUUID(DISTRIBUTOR, "", USER);
  }
}
