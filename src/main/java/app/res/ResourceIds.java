/*
 * Holds only compile-time data: int constants named ID_ whose values run from 0 to 62, and int
 * arrays named ARRAY_ holding 32-bit values, each with either the upper half 0x0101 or 0x7F04.
 * Nothing here reads, checks or links the two kinds, so a caller must pair an index with the array
 * it belongs to and keep it below that array's length. The arrays are built once when the class
 * initializes, and every reader shares those same instances. Several arrays repeat values or whole
 * sequences found in other arrays, so one value can sit at a different index in each array.
 */
package app.res;

// Styleable attribute arrays and the attribute indices into them.
public final class ResourceIds {
	/**
	 * ID_A0 and ID_A3 both hold 10, and equal values under different names are common in this
	 * class, so a matching number says nothing about which array an index belongs to. Every ID_
	 * field is a compile-time constant, so javac copies its value into each class that reads it; a
	 * change here reaches those classes only when they are recompiled as well.
	 */
	public static final int ID_A0 = 0x0000000A;
	public static final int ID_A3 = 0x0000000A;
	public static final int ID_A5 = 0x00000004;
	/**
	 * ID_A6 is 0x28 = 40, and the names ID_A6 through ID_M6 step up by one each, ending at 52; for
	 * example ID_H6 = 0x2F = 47, which is in range only for an array of at least 48 entries.
	 */
	public static final int ID_A6 = 0x00000028;
	public static final int ID_B0 = 0x0000000B;
	public static final int ID_B2 = 0x00000000;
	public static final int ID_B3 = 0x0000000B;
	public static final int ID_B5 = 0x00000005;
	public static final int ID_B6 = 0x00000029;
	public static final int ID_C0 = 0x0000000C;
	public static final int ID_C2 = 0x00000001;
	public static final int ID_C5 = 0x00000006;
	public static final int ID_C6 = 0x0000002A;
	/**
	 * ID_D through ID_J count 0 to 6, then ID_N starts again at 0 and climbs to 11 at ID_Y, so
	 * ID_D and ID_N both give index 0.
	 */
	public static final int ID_D = 0x00000000;
	public static final int ID_D0 = 0x0000000D;
	public static final int ID_D2 = 0x00000002;
	public static final int ID_D5 = 0x00000007;
	public static final int ID_D6 = 0x0000002B;
	public static final int ID_E = 0x00000001;
	public static final int ID_E0 = 0x0000000E;
	public static final int ID_E2 = 0x00000003;
	public static final int ID_E4 = 0x00000000;
	public static final int ID_E5 = 0x00000008;
	public static final int ID_E6 = 0x0000002C;
	public static final int ID_F = 0x00000002;
	public static final int ID_F0 = 0x0000000F;
	public static final int ID_F2 = 0x00000004;
	public static final int ID_F3 = 0x00000000;
	public static final int ID_F4 = 0x00000001;
	public static final int ID_F5 = 0x00000009;
	public static final int ID_F6 = 0x0000002D;
	public static final int ID_G = 0x00000003;
	public static final int ID_G0 = 0x00000010;
	public static final int ID_G2 = 0x00000005;
	public static final int ID_G3 = 0x00000001;
	public static final int ID_G4 = 0x00000002;
	public static final int ID_G5 = 0x0000000A;
	public static final int ID_G6 = 0x0000002E;
	public static final int ID_H = 0x00000004;
	public static final int ID_H0 = 0x00000011;
	public static final int ID_H2 = 0x00000006;
	public static final int ID_H4 = 0x00000003;
	/**
	 * ID_H5 is 12 and ID_I5 is 14, while ID_G5 is 10, so the step between neighbouring names is
	 * not always one; read each value as written and never work one out from the name before it.
	 */
	public static final int ID_H5 = 0x0000000C;
	public static final int ID_H6 = 0x0000002F;
	public static final int ID_I = 0x00000005;
	public static final int ID_I0 = 0x00000012;
	public static final int ID_I2 = 0x00000007;
	public static final int ID_I3 = 0x00000000;
	public static final int ID_I4 = 0x00000004;
	public static final int ID_I5 = 0x0000000E;
	public static final int ID_I6 = 0x00000030;
	public static final int ID_J = 0x00000006;
	public static final int ID_J0 = 0x00000013;
	public static final int ID_J2 = 0x00000008;
	public static final int ID_J3 = 0x00000001;
	public static final int ID_J4 = 0x00000005;
	public static final int ID_J6 = 0x00000031;
	public static final int ID_K0 = 0x00000014;
	/**
	 * ID_K1 starts at 0 and the capital -1 names count up by one to ID_W1 = 12.
	 */
	public static final int ID_K1 = 0x00000000;
	public static final int ID_K2 = 0x00000009;
	public static final int ID_K3 = 0x00000002;
	public static final int ID_K4 = 0x00000006;
	public static final int ID_K5 = 0x00000000;
	public static final int ID_K6 = 0x00000032;
	public static final int ID_L0 = 0x00000015;
	public static final int ID_L1 = 0x00000001;
	public static final int ID_L2 = 0x0000000A;
	public static final int ID_L4 = 0x00000007;
	public static final int ID_L6 = 0x00000033;
	public static final int ID_M0 = 0x00000016;
	public static final int ID_M1 = 0x00000002;
	public static final int ID_M2 = 0x0000000B;
	public static final int ID_M3 = 0x00000000;
	public static final int ID_M5 = 0x00000000;
	public static final int ID_M6 = 0x00000034;
	public static final int ID_N = 0x00000000;
	public static final int ID_N0 = 0x00000017;
	public static final int ID_N1 = 0x00000003;
	public static final int ID_N2 = 0x0000000C;
	public static final int ID_N3 = 0x00000001;
	public static final int ID_N5 = 0x00000001;
	/**
	 * ID_N6 is 0x37 = 55 while ID_M6 is 52, so no -6 name holds 53 or 54; from here the values
	 * climb by one again to ID_U6 = 62.
	 */
	public static final int ID_N6 = 0x00000037;
	public static final int ID_O = 0x00000001;
	public static final int ID_O0 = 0x00000018;
	public static final int ID_O1 = 0x00000004;
	public static final int ID_O2 = 0x0000000D;
	public static final int ID_O3 = 0x00000002;
	public static final int ID_O5 = 0x00000002;
	public static final int ID_O6 = 0x00000038;
	public static final int ID_P = 0x00000002;
	public static final int ID_P0 = 0x00000019;
	public static final int ID_P1 = 0x00000005;
	public static final int ID_P2 = 0x0000000E;
	public static final int ID_P5 = 0x00000003;
	public static final int ID_P6 = 0x00000039;
	public static final int ID_Q = 0x00000003;
	public static final int ID_Q0 = 0x0000001A;
	public static final int ID_Q1 = 0x00000006;
	public static final int ID_Q2 = 0x0000000F;
	public static final int ID_Q5 = 0x00000004;
	public static final int ID_Q6 = 0x0000003A;
	public static final int ID_R = 0x00000004;
	public static final int ID_R0 = 0x0000001B;
	public static final int ID_R1 = 0x00000007;
	public static final int ID_R2 = 0x00000010;
	public static final int ID_R3 = 0x00000000;
	public static final int ID_R5 = 0x00000005;
	public static final int ID_R6 = 0x0000003B;
	public static final int ID_S = 0x00000005;
	public static final int ID_S0 = 0x0000001C;
	public static final int ID_S1 = 0x00000008;
	/**
	 * ID_S2 is 0x13 = 19 while ID_R2 is 0x10 = 16, so no -2 name holds 17 or 18.
	 */
	public static final int ID_S2 = 0x00000013;
	public static final int ID_S5 = 0x00000006;
	public static final int ID_S6 = 0x0000003C;
	public static final int ID_T = 0x00000006;
	public static final int ID_T0 = 0x0000001D;
	public static final int ID_T1 = 0x00000009;
	public static final int ID_T2 = 0x00000014;
	public static final int ID_T5 = 0x00000007;
	public static final int ID_T6 = 0x0000003D;
	public static final int ID_U = 0x00000007;
	public static final int ID_U0 = 0x0000001E;
	public static final int ID_U1 = 0x0000000A;
	public static final int ID_U5 = 0x00000008;
	/**
	 * ID_U6 is 0x3E = 62, the largest value of any ID_ field, so it is in range only for an array
	 * of 63 or more entries: ARRAY_B (127 entries) qualifies, and ARRAY_a (29 entries) would throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final int ID_U6 = 0x0000003E;
	public static final int ID_V = 0x00000008;
	public static final int ID_V0 = 0x0000001F;
	public static final int ID_V1 = 0x0000000B;
	public static final int ID_V2 = 0x00000000;
	public static final int ID_V4 = 0x00000000;
	public static final int ID_V5 = 0x00000009;
	public static final int ID_W = 0x00000009;
	public static final int ID_W0 = 0x00000020;
	public static final int ID_W1 = 0x0000000C;
	public static final int ID_W2 = 0x00000001;
	public static final int ID_W4 = 0x00000001;
	public static final int ID_W5 = 0x0000000A;
	/**
	 * ID_W6, ID_X6 and ID_Y6 are 0, 1 and 2. The lowercase -6 names then start at ID_a6 = 0x0E =
	 * 14 and step by one up to ID_z6 = 0x27 = 39, just below ID_A6's 40, so no -6 name holds 3
	 * through 13.
	 */
	public static final int ID_W6 = 0x00000000;
	public static final int ID_X = 0x0000000A;
	public static final int ID_X0 = 0x00000021;
	/**
	 * ID_X1 is 0x0F = 15 while ID_W1 is 12, so no -1 name holds 13 or 14.
	 */
	public static final int ID_X1 = 0x0000000F;
	public static final int ID_X2 = 0x00000002;
	public static final int ID_X4 = 0x00000002;
	public static final int ID_X5 = 0x0000000B;
	public static final int ID_X6 = 0x00000001;
	public static final int ID_Y = 0x0000000B;
	public static final int ID_Y0 = 0x00000022;
	public static final int ID_Y1 = 0x00000010;
	public static final int ID_Y4 = 0x00000003;
	public static final int ID_Y5 = 0x0000000C;
	public static final int ID_Y6 = 0x00000002;
	/**
	 * The capital -0 names run from ID_A0 = 10 to ID_Z0 = 0x23 = 35 in steps of one, and ID_a1 =
	 * 0x24 = 36 carries on from there.
	 */
	public static final int ID_Z0 = 0x00000023;
	public static final int ID_Z2 = 0x00000001;
	public static final int ID_Z4 = 0x00000004;
	public static final int ID_Z5 = 0x0000000D;
	/**
	 * ID_a0 through ID_l0 count 0 to 11, which overlaps the capital -0 run: ID_k0 and ID_A0 are
	 * both 10, and ID_l0 and ID_B0 are both 11.
	 */
	public static final int ID_a0 = 0x00000000;
	public static final int ID_a1 = 0x00000024;
	public static final int ID_a3 = 0x00000002;
	public static final int ID_a5 = 0x00000005;
	public static final int ID_a6 = 0x0000000E;
	public static final int ID_b0 = 0x00000001;
	public static final int ID_b1 = 0x00000025;
	public static final int ID_b2 = 0x00000000;
	public static final int ID_b3 = 0x00000003;
	public static final int ID_b5 = 0x00000006;
	public static final int ID_b6 = 0x0000000F;
	public static final int ID_c0 = 0x00000002;
	/**
	 * ID_c1 is 0x27 = 39 while ID_b1 is 37, so 38 is skipped, and ID_d1 and ID_e1 continue at 40
	 * and 41.
	 */
	public static final int ID_c1 = 0x00000027;
	public static final int ID_c2 = 0x00000001;
	public static final int ID_c3 = 0x00000004;
	public static final int ID_c5 = 0x00000007;
	public static final int ID_c6 = 0x00000010;
	public static final int ID_d0 = 0x00000003;
	public static final int ID_d1 = 0x00000028;
	/**
	 * ID_d3 is 6 while ID_c3 is 4, so no lowercase -3 name holds 5.
	 */
	public static final int ID_d3 = 0x00000006;
	public static final int ID_d5 = 0x00000008;
	public static final int ID_d6 = 0x00000011;
	public static final int ID_e0 = 0x00000004;
	public static final int ID_e1 = 0x00000029;
	public static final int ID_e3 = 0x00000007;
	public static final int ID_e5 = 0x00000009;
	public static final int ID_e6 = 0x00000012;
	public static final int ID_f0 = 0x00000005;
	public static final int ID_f3 = 0x00000008;
	public static final int ID_f5 = 0x0000000A;
	public static final int ID_f6 = 0x00000013;
	public static final int ID_g0 = 0x00000006;
	/**
	 * ID_g1 restarts at 0, and ID_g1 through ID_m1 count 0 to 6.
	 */
	public static final int ID_g1 = 0x00000000;
	public static final int ID_g2 = 0x00000000;
	public static final int ID_g3 = 0x00000009;
	public static final int ID_g5 = 0x0000000B;
	public static final int ID_g6 = 0x00000014;
	public static final int ID_h0 = 0x00000007;
	public static final int ID_h1 = 0x00000001;
	public static final int ID_h2 = 0x00000001;
	public static final int ID_h5 = 0x0000000C;
	public static final int ID_h6 = 0x00000015;
	public static final int ID_i0 = 0x00000008;
	public static final int ID_i1 = 0x00000002;
	public static final int ID_i2 = 0x00000002;
	/**
	 * ID_i3 and ID_i4 are both 0, and the -4 names restart at 0 in three places: ID_E4, ID_V4 and
	 * ID_i4/ID_q4.
	 */
	public static final int ID_i3 = 0x00000000;
	public static final int ID_i4 = 0x00000000;
	public static final int ID_i5 = 0x0000000D;
	public static final int ID_i6 = 0x00000016;
	public static final int ID_j0 = 0x00000009;
	public static final int ID_j1 = 0x00000003;
	public static final int ID_j3 = 0x00000001;
	public static final int ID_j5 = 0x0000000E;
	public static final int ID_j6 = 0x00000017;
	public static final int ID_k0 = 0x0000000A;
	public static final int ID_k1 = 0x00000004;
	public static final int ID_k3 = 0x00000002;
	public static final int ID_k5 = 0x0000000F;
	public static final int ID_k6 = 0x00000018;
	public static final int ID_l = 0x00000000;
	public static final int ID_l0 = 0x0000000B;
	public static final int ID_l1 = 0x00000005;
	public static final int ID_l3 = 0x00000003;
	/**
	 * The lowercase -5 names from ID_a5 = 5 to ID_u5 = 0x19 = 25 step up by exactly one each, so
	 * within that stretch ID_l5 = 16 sits eleven places after ID_a5.
	 */
	public static final int ID_l5 = 0x00000010;
	public static final int ID_l6 = 0x00000019;
	public static final int ID_m = 0x00000001;
	public static final int ID_m1 = 0x00000006;
	public static final int ID_m3 = 0x00000004;
	public static final int ID_m5 = 0x00000011;
	public static final int ID_m6 = 0x0000001A;
	public static final int ID_n = 0x00000002;
	public static final int ID_n3 = 0x00000005;
	public static final int ID_n5 = 0x00000012;
	public static final int ID_n6 = 0x0000001B;
	public static final int ID_o = 0x00000003;
	public static final int ID_o0 = 0x00000003;
	public static final int ID_o3 = 0x00000006;
	public static final int ID_o5 = 0x00000013;
	public static final int ID_o6 = 0x0000001C;
	public static final int ID_p = 0x00000004;
	public static final int ID_p1 = 0x00000000;
	public static final int ID_p3 = 0x00000007;
	public static final int ID_p5 = 0x00000014;
	public static final int ID_p6 = 0x0000001D;
	public static final int ID_q = 0x00000005;
	public static final int ID_q0 = 0x00000000;
	public static final int ID_q1 = 0x00000001;
	public static final int ID_q3 = 0x00000008;
	public static final int ID_q4 = 0x00000000;
	public static final int ID_q5 = 0x00000015;
	public static final int ID_q6 = 0x0000001E;
	public static final int ID_r = 0x00000006;
	public static final int ID_r0 = 0x00000001;
	public static final int ID_r3 = 0x00000009;
	public static final int ID_r4 = 0x00000001;
	public static final int ID_r5 = 0x00000016;
	public static final int ID_r6 = 0x0000001F;
	public static final int ID_s = 0x00000007;
	public static final int ID_s0 = 0x00000002;
	public static final int ID_s1 = 0x00000000;
	public static final int ID_s4 = 0x00000002;
	public static final int ID_s5 = 0x00000017;
	public static final int ID_s6 = 0x00000020;
	public static final int ID_t0 = 0x00000003;
	public static final int ID_t1 = 0x00000001;
	public static final int ID_t3 = 0x00000000;
	public static final int ID_t4 = 0x00000003;
	public static final int ID_t5 = 0x00000018;
	public static final int ID_t6 = 0x00000021;
	public static final int ID_u0 = 0x00000004;
	public static final int ID_u1 = 0x00000002;
	public static final int ID_u3 = 0x00000001;
	public static final int ID_u4 = 0x00000004;
	public static final int ID_u5 = 0x00000019;
	public static final int ID_u6 = 0x00000022;
	public static final int ID_v = 0x00000000;
	public static final int ID_v0 = 0x00000005;
	public static final int ID_v3 = 0x00000002;
	public static final int ID_v4 = 0x00000005;
	public static final int ID_v6 = 0x00000023;
	public static final int ID_w = 0x00000001;
	public static final int ID_w0 = 0x00000006;
	public static final int ID_w3 = 0x00000003;
	public static final int ID_w4 = 0x00000006;
	/**
	 * ID_w5 restarts at 0, and ID_w5 through ID_z5 count 0 to 3, the same values ID_K5 and ID_M5
	 * through ID_P5 hold.
	 */
	public static final int ID_w5 = 0x00000000;
	public static final int ID_w6 = 0x00000024;
	public static final int ID_x0 = 0x00000007;
	public static final int ID_x3 = 0x00000004;
	public static final int ID_x4 = 0x00000007;
	public static final int ID_x5 = 0x00000001;
	public static final int ID_x6 = 0x00000025;
	public static final int ID_y0 = 0x00000008;
	public static final int ID_y3 = 0x00000005;
	public static final int ID_y4 = 0x00000008;
	public static final int ID_y5 = 0x00000002;
	public static final int ID_y6 = 0x00000026;
	public static final int ID_z0 = 0x00000009;
	public static final int ID_z3 = 0x00000006;
	public static final int ID_z4 = 0x00000009;
	public static final int ID_z5 = 0x00000003;
	public static final int ID_z6 = 0x00000027;
	/**
	 * ARRAY_a has 29 entries, so valid indices are 0 to 28: ARRAY_a[28] is 0x7F040404, and index
	 * 29 throws ArrayIndexOutOfBoundsException. All of its values share the 0x7F04 upper half.
	 */
	public static final int[] ARRAY_a = { 0x7F040045, 0x7F04004D, 0x7F04004E, 0x7F0400FA, 0x7F0400FB, 0x7F0400FC, 0x7F0400FD, 0x7F0400FE, 0x7F0400FF, 0x7F040128, 0x7F040142, 0x7F040143, 0x7F040163, 0x7F0401C3, 0x7F0401CA, 0x7F0401D5, 0x7F0401D6, 0x7F0401D9, 0x7F0401E9, 0x7F0401FE, 0x7F04027B, 0x7F0402D1, 0x7F04030A, 0x7F04031B, 0x7F04031C, 0x7F04038B, 0x7F04038E, 0x7F0403F8, 0x7F040404 };
	/**
	 * Has one entry, so index 0 is its only valid index; the same value is the first entry of
	 * ARRAY_E1 and of ARRAY_u2.
	 */
	public static final int[] ARRAY_b = { 0x010100B3 };
	public static final int[] ARRAY_c = { 0x0101013F };
	/**
	 * Has length 0: any indexed read throws ArrayIndexOutOfBoundsException and a loop over it runs
	 * zero times, but the field itself is a real array, not null.
	 */
	public static final int[] ARRAY_d = { };
	/**
	 * Every value here except 0x7F0400C5 also appears in ARRAY_a, but at other positions:
	 * 0x7F0401C3 is ARRAY_e[3] yet ARRAY_a[13], so an index for one array must not be used on the
	 * other.
	 */
	public static final int[] ARRAY_e = { 0x7F040045, 0x7F04004D, 0x7F0400C5, 0x7F0401C3, 0x7F04038E, 0x7F040404 };
	public static final int[] ARRAY_f = { 0x7F04017D, 0x7F0401EF };
	/**
	 * Entry 0 is 0x010100F2 and the other seven have the 0x7F04 upper half; here, as in the other
	 * mixed arrays, the 0x0101 values come first.
	 */
	public static final int[] ARRAY_g = { 0x010100F2, 0x7F04007E, 0x7F04007F, 0x7F040270, 0x7F040271, 0x7F0402CD, 0x7F040360, 0x7F040366 };
	/**
	 * Holds the same six values in the same order as ARRAY_O4, but the two are separate objects:
	 * == between them is false, Arrays.equals is true, and a write into one is not seen through
	 * the other.
	 */
	public static final int[] ARRAY_h = { 0x0101011C, 0x01010194, 0x01010195, 0x01010196, 0x0101030C, 0x0101030D };
	public static final int[] ARRAY_i = { 0x010100D0, 0x01010199 };
	/**
	 * ARRAY_j[0] is 0x01010199, the same value as ARRAY_i[1] and ARRAY_P4[0], which shows one
	 * value sitting at a different index in each array.
	 */
	public static final int[] ARRAY_j = { 0x01010199, 0x01010449, 0x0101044A, 0x0101044B };
	public static final int[] ARRAY_k = { 0x010100D4, 0x0101048F, 0x01010540, 0x7F040163, 0x7F04017E, 0x7F040265, 0x7F040266, 0x7F040385 };
	public static final int[] ARRAY_t = { 0x7F04037F, 0x7F040380, 0x7F040382, 0x7F040383 };
	public static final int[] ARRAY_u = { 0x7F040262, 0x7F040263 };
	public static final int[] ARRAY_x = { 0x01010119, 0x7F040375, 0x7F0403F6, 0x7F0403F7 };
	public static final int[] ARRAY_y = { 0x01010142, 0x7F0403F1, 0x7F0403F2, 0x7F0403F3 };
	/**
	 * All seven entries carry the 0x0101 upper half, and none carries 0x7F04.
	 */
	public static final int[] ARRAY_z = { 0x01010034, 0x0101016D, 0x0101016E, 0x0101016F, 0x01010170, 0x01010392, 0x01010393 };
	/**
	 * Has 22 entries. The values 0x7F0401AE, 0x7F0401B7, 0x7F0403BE and 0x7F0403DB sit at indices
	 * 16, 17, 20 and 21 here but at 12 to 15 in ARRAY_v5.
	 */
	public static final int[] ARRAY_A = { 0x01010034, 0x7F04003E, 0x7F04003F, 0x7F040040, 0x7F040041, 0x7F040042, 0x7F040150, 0x7F040151, 0x7F040153, 0x7F040154, 0x7F040156, 0x7F040157, 0x7F040158, 0x7F040159, 0x7F040166, 0x7F040196, 0x7F0401AE, 0x7F0401B7, 0x7F040219, 0x7F040269, 0x7F0403BE, 0x7F0403DB };
	/**
	 * Has 127 entries (indices 0 to 126), so every ID_ value shown is in range for it. Indices 2
	 * to 14 hold 0x7F040000 to 0x7F04000C, so there ARRAY_B[i] equals 0x7F040000 + (i − 2).
	 * Because 0x7F04000D is absent, that formula stops at index 15, which holds 0x7F04000E.
	 */
	public static final int[] ARRAY_B = { 0x01010057, 0x010100AE, 0x7F040000, 0x7F040001, 0x7F040002, 0x7F040003, 0x7F040004, 0x7F040005, 0x7F040006, 0x7F040007, 0x7F040008, 0x7F040009, 0x7F04000A, 0x7F04000B, 0x7F04000C, 0x7F04000E, 0x7F04000F, 0x7F040010, 0x7F040011, 0x7F040012, 0x7F040013, 0x7F040014, 0x7F040015, 0x7F040016, 0x7F040017, 0x7F040018, 0x7F040019, 0x7F04001A, 0x7F04001B, 0x7F04001C, 0x7F04001D, 0x7F04001E, 0x7F04001F, 0x7F040020, 0x7F040024, 0x7F040028, 0x7F040029, 0x7F04002A, 0x7F04002B, 0x7F04003D, 0x7F040065, 0x7F040077, 0x7F040078, 0x7F040079, 0x7F04007A, 0x7F04007B, 0x7F040081, 0x7F040082, 0x7F040092, 0x7F04009B, 0x7F0400CD, 0x7F0400CE, 0x7F0400CF, 0x7F0400D0, 0x7F0400D1, 0x7F0400D2, 0x7F0400D3, 0x7F0400DC, 0x7F0400DD, 0x7F0400E4, 0x7F040109, 0x7F040139, 0x7F04013E, 0x7F04013F, 0x7F040147, 0x7F040149, 0x7F04015B, 0x7F04015C, 0x7F04015F, 0x7F040160, 0x7F040162, 0x7F0401D5, 0x7F0401E6, 0x7F04026C, 0x7F04026D, 0x7F04026E, 0x7F04026F, 0x7F040272, 0x7F040273, 0x7F040274, 0x7F040275, 0x7F040276, 0x7F040277, 0x7F040278, 0x7F040279, 0x7F04027A, 0x7F0402ED, 0x7F0402EE, 0x7F0402EF, 0x7F040309, 0x7F04030B, 0x7F040322, 0x7F040324, 0x7F040325, 0x7F040326, 0x7F040345, 0x7F040348, 0x7F04034A, 0x7F04034B, 0x7F040371, 0x7F040372, 0x7F04039B, 0x7F0403C9, 0x7F0403CB, 0x7F0403CC, 0x7F0403CD, 0x7F0403CF, 0x7F0403D0, 0x7F0403D1, 0x7F0403D2, 0x7F0403D6, 0x7F0403D7, 0x7F040406, 0x7F040407, 0x7F040408, 0x7F040409, 0x7F040462, 0x7F04046D, 0x7F04046E, 0x7F04046F, 0x7F040470, 0x7F040471, 0x7F040472, 0x7F040473, 0x7F040474, 0x7F040475, 0x7F040476 };
	public static final int[] ARRAY_C = { 0x7F040046, 0x7F040051, 0x7F040053, 0x7F0401D7, 0x7F04029D, 0x7F0402D7, 0x7F040461 };
	public static final int[] ARRAY_K = { 0x01010139, 0x7F0401C8, 0x7F0401EA, 0x7F0402BA, 0x7F040355, 0x7F040357, 0x7F040411, 0x7F040414, 0x7F040416 };
	/**
	 * ARRAY_L has 11 entries and starts with 0x7F04004F, 0x7F040163, the same two values that open
	 * ARRAY_M. Its indices 8 to 10 hold the three values of ARRAY_m2 in the same order.
	 */
	public static final int[] ARRAY_L = { 0x7F04004F, 0x7F040163, 0x7F040189, 0x7F04018A, 0x7F04018B, 0x7F04018C, 0x7F04018D, 0x7F0401CB, 0x7F0402E7, 0x7F0402E9, 0x7F0402EA };
	public static final int[] ARRAY_M = { 0x7F04004F, 0x7F040163, 0x7F0401F6, 0x7F0401F9, 0x7F0401FB, 0x7F0401FC, 0x7F0401FF, 0x7F04020B, 0x7F04020C, 0x7F04020D, 0x7F040218, 0x7F0402B7 };
	/**
	 * Has 13 entries; indices 11 and 12 hold 0x7F04034E and 0x7F040351, the pair that makes up
	 * ARRAY_E3 and that recurs in ARRAY_p0, ARRAY_J1, ARRAY_A2, ARRAY_s3, ARRAY_b4, ARRAY_A4 and
	 * ARRAY_L5.
	 */
	public static final int[] ARRAY_Z = { 0x01010440, 0x7F04004F, 0x7F04005B, 0x7F04005C, 0x7F04005D, 0x7F04005E, 0x7F04005F, 0x7F040061, 0x7F040062, 0x7F040063, 0x7F0401BE, 0x7F04034E, 0x7F040351 };
	public static final int[] ARRAY_m0 = { 0x7F040031 };
	public static final int[] ARRAY_n0 = { 0x0101013F, 0x01010140, 0x7F040085, 0x7F040086, 0x7F040087, 0x7F040089, 0x7F04008A, 0x7F04008B, 0x7F040100, 0x7F040101, 0x7F040103, 0x7F040104, 0x7F040106 };
	/**
	 * Has 42 entries, indices 0 to 41. Index 1 holds 0x01010095 and index 7 holds 0x7F040095: the
	 * low 16 bits match but the upper halves differ, so values have to be compared whole.
	 */
	public static final int[] ARRAY_p0 = { 0x01010034, 0x01010095, 0x01010098, 0x010100AB, 0x0101011F, 0x0101014F, 0x010101E5, 0x7F040095, 0x7F040096, 0x7F040099, 0x7F04009A, 0x7F04009C, 0x7F04009D, 0x7F04009E, 0x7F0400A0, 0x7F0400A1, 0x7F0400A2, 0x7F0400A3, 0x7F0400A4, 0x7F0400A5, 0x7F0400A6, 0x7F0400AB, 0x7F0400AC, 0x7F0400AD, 0x7F0400AF, 0x7F0400BE, 0x7F0400BF, 0x7F0400C0, 0x7F0400C1, 0x7F0400C2, 0x7F0400C3, 0x7F0400C4, 0x7F040173, 0x7F0401C9, 0x7F0401DA, 0x7F0401DF, 0x7F040330, 0x7F04034E, 0x7F040351, 0x7F04035C, 0x7F0403D8, 0x7F0403DE };
	public static final int[] ARRAY_f1 = { 0x7F040094, 0x7F0400A7, 0x7F0400A8, 0x7F0400A9, 0x7F04034C, 0x7F040367, 0x7F040369 };
	public static final int[] ARRAY_n1 = { 0x7F0401EB, 0x7F0401ED, 0x7F0401EE };
	public static final int[] ARRAY_o1 = { 0x7F0400BA, 0x7F0400BD };
	public static final int[] ARRAY_r1 = { 0x7F0400BB, 0x7F040294, 0x7F04034D };
	public static final int[] ARRAY_v1 = { 0x7F0400C9, 0x7F0400CA, 0x7F040107, 0x7F040180, 0x7F040181, 0x7F040182, 0x7F040183, 0x7F040184, 0x7F040185, 0x7F040186, 0x7F0402A1, 0x7F04033B, 0x7F04033D, 0x7F040386, 0x7F0403F8, 0x7F0403FA, 0x7F040405 };
	public static final int[] ARRAY_w1 = { 0x7F040222, 0x7F040223 };
	public static final int[] ARRAY_x1 = { 0x010101A5, 0x0101031F, 0x01010647, 0x7F040032, 0x7F040214 };
	public static final int[] ARRAY_y1 = { 0x01010107, 0x7F04007C, 0x7F040083, 0x7F040084 };
	/**
	 * Has 110 entries, 27 with the 0x0101 upper half and 83 with 0x7F04, and ends with 0x7F040463,
	 * which ARRAY_C1 does not contain.
	 */
	public static final int[] ARRAY_z1 = { 0x010100C4, 0x010100D0, 0x010100DC, 0x010100F4, 0x010100F5, 0x010100F7, 0x010100F8, 0x010100F9, 0x010100FA, 0x0101011F, 0x01010120, 0x0101013F, 0x01010140, 0x0101031F, 0x01010320, 0x01010321, 0x01010322, 0x01010323, 0x01010324, 0x01010325, 0x01010326, 0x01010327, 0x01010328, 0x010103B5, 0x010103B6, 0x010103FA, 0x01010440, 0x7F040035, 0x7F040056, 0x7F040057, 0x7F040058, 0x7F04008D, 0x7F0400F5, 0x7F0400F6, 0x7F04014F, 0x7F04019A, 0x7F04019B, 0x7F04019C, 0x7F04019D, 0x7F04019E, 0x7F04019F, 0x7F0401A0, 0x7F0401A1, 0x7F0401A2, 0x7F0401A3, 0x7F0401A4, 0x7F0401A5, 0x7F0401A6, 0x7F0401A8, 0x7F0401A9, 0x7F0401AA, 0x7F0401AB, 0x7F0401AC, 0x7F040224, 0x7F040225, 0x7F040226, 0x7F040227, 0x7F040228, 0x7F040229, 0x7F04022A, 0x7F04022B, 0x7F04022C, 0x7F04022D, 0x7F04022E, 0x7F04022F, 0x7F040230, 0x7F040231, 0x7F040232, 0x7F040233, 0x7F040234, 0x7F040235, 0x7F040236, 0x7F040237, 0x7F040238, 0x7F040239, 0x7F04023A, 0x7F04023B, 0x7F04023C, 0x7F04023D, 0x7F04023E, 0x7F04023F, 0x7F040240, 0x7F040241, 0x7F040242, 0x7F040243, 0x7F040244, 0x7F040245, 0x7F040246, 0x7F040247, 0x7F040248, 0x7F040249, 0x7F04024A, 0x7F04024B, 0x7F04024C, 0x7F04024D, 0x7F04024F, 0x7F040250, 0x7F040254, 0x7F040255, 0x7F040256, 0x7F040257, 0x7F040258, 0x7F040259, 0x7F0402C7, 0x7F0402C8, 0x7F0402F5, 0x7F0402FD, 0x7F04041A, 0x7F04041C, 0x7F040463 };
	/**
	 * The stretch from 0x7F040224 through 0x7F04024D is 42 consecutive values in order, so each
	 * entry there is the one before plus one. 0x7F04024E is absent, so the entry after 0x7F04024D
	 * is 0x7F04024F.
	 */
	public static final int[] ARRAY_A1 = { 0x010100C4, 0x010100D5, 0x010100D6, 0x010100D7, 0x010100D8, 0x010100D9, 0x010100DC, 0x0101011F, 0x01010120, 0x0101013F, 0x01010140, 0x010103B3, 0x010103B4, 0x01010440, 0x7F040056, 0x7F040057, 0x7F040058, 0x7F04008D, 0x7F0400F2, 0x7F0400F5, 0x7F0400F6, 0x7F04019A, 0x7F04019B, 0x7F04019C, 0x7F04019D, 0x7F04019E, 0x7F04019F, 0x7F0401A0, 0x7F0401A1, 0x7F0401A2, 0x7F0401A3, 0x7F0401A4, 0x7F0401A5, 0x7F0401A6, 0x7F0401A8, 0x7F0401A9, 0x7F0401AA, 0x7F0401AB, 0x7F0401AC, 0x7F04021B, 0x7F040224, 0x7F040225, 0x7F040226, 0x7F040227, 0x7F040228, 0x7F040229, 0x7F04022A, 0x7F04022B, 0x7F04022C, 0x7F04022D, 0x7F04022E, 0x7F04022F, 0x7F040230, 0x7F040231, 0x7F040232, 0x7F040233, 0x7F040234, 0x7F040235, 0x7F040236, 0x7F040237, 0x7F040238, 0x7F040239, 0x7F04023A, 0x7F04023B, 0x7F04023C, 0x7F04023D, 0x7F04023E, 0x7F04023F, 0x7F040240, 0x7F040241, 0x7F040242, 0x7F040243, 0x7F040244, 0x7F040245, 0x7F040246, 0x7F040247, 0x7F040248, 0x7F040249, 0x7F04024A, 0x7F04024B, 0x7F04024C, 0x7F04024D, 0x7F04024F, 0x7F040250, 0x7F040254, 0x7F040255, 0x7F040256, 0x7F040257, 0x7F040258, 0x7F040259, 0x7F040260 };
	public static final int[] ARRAY_B1 = { 0x7F0400F8, 0x7F040301 };
	/**
	 * Matches ARRAY_z1 except that it adds 0x010101B5, 0x010101B6 and 0x7F040138 and drops
	 * 0x7F040463, which gives 112 entries. The additions shift positions: 0x0101031F is
	 * ARRAY_z1[13] but ARRAY_C1[15], so an index built for one array picks a different value in
	 * the other.
	 */
	public static final int[] ARRAY_C1 = { 0x010100C4, 0x010100D0, 0x010100DC, 0x010100F4, 0x010100F5, 0x010100F7, 0x010100F8, 0x010100F9, 0x010100FA, 0x0101011F, 0x01010120, 0x0101013F, 0x01010140, 0x010101B5, 0x010101B6, 0x0101031F, 0x01010320, 0x01010321, 0x01010322, 0x01010323, 0x01010324, 0x01010325, 0x01010326, 0x01010327, 0x01010328, 0x010103B5, 0x010103B6, 0x010103FA, 0x01010440, 0x7F040035, 0x7F040056, 0x7F040057, 0x7F040058, 0x7F04008D, 0x7F0400F5, 0x7F0400F6, 0x7F040138, 0x7F04014F, 0x7F04019A, 0x7F04019B, 0x7F04019C, 0x7F04019D, 0x7F04019E, 0x7F04019F, 0x7F0401A0, 0x7F0401A1, 0x7F0401A2, 0x7F0401A3, 0x7F0401A4, 0x7F0401A5, 0x7F0401A6, 0x7F0401A8, 0x7F0401A9, 0x7F0401AA, 0x7F0401AB, 0x7F0401AC, 0x7F040224, 0x7F040225, 0x7F040226, 0x7F040227, 0x7F040228, 0x7F040229, 0x7F04022A, 0x7F04022B, 0x7F04022C, 0x7F04022D, 0x7F04022E, 0x7F04022F, 0x7F040230, 0x7F040231, 0x7F040232, 0x7F040233, 0x7F040234, 0x7F040235, 0x7F040236, 0x7F040237, 0x7F040238, 0x7F040239, 0x7F04023A, 0x7F04023B, 0x7F04023C, 0x7F04023D, 0x7F04023E, 0x7F04023F, 0x7F040240, 0x7F040241, 0x7F040242, 0x7F040243, 0x7F040244, 0x7F040245, 0x7F040246, 0x7F040247, 0x7F040248, 0x7F040249, 0x7F04024A, 0x7F04024B, 0x7F04024C, 0x7F04024D, 0x7F04024F, 0x7F040250, 0x7F040254, 0x7F040255, 0x7F040256, 0x7F040257, 0x7F040258, 0x7F040259, 0x7F0402C7, 0x7F0402C8, 0x7F0402F5, 0x7F0402FD, 0x7F04041A, 0x7F04041C };
	public static final int[] ARRAY_D1 = { 0x7F040213, 0x7F040384 };
	public static final int[] ARRAY_E1 = { 0x010100B3, 0x7F04021F, 0x7F040220, 0x7F040221, 0x7F04024E, 0x7F04025A, 0x7F04025B };
	/**
	 * 0x7F040128 is skipped, so ARRAY_F1[6] is 0x7F040127 and ARRAY_F1[7] is 0x7F040129.
	 */
	public static final int[] ARRAY_F1 = { 0x7F04003C, 0x7F040122, 0x7F040123, 0x7F040124, 0x7F040125, 0x7F040126, 0x7F040127, 0x7F040129, 0x7F04012A };
	public static final int[] ARRAY_G1 = { 0x7F04003A, 0x7F04003B, 0x7F040054, 0x7F0400CC, 0x7F040155, 0x7F0401BD, 0x7F040370, 0x7F0403E5 };
	public static final int[] ARRAY_H1 = { 0x7F0400C8, 0x7F040163, 0x7F040187, 0x7F0401C9, 0x7F04035C, 0x7F040364 };
	public static final int[] ARRAY_I1 = { 0x7F040059, 0x7F04005A };
	/**
	 * Has 17 entries. Its first value, 0x0101000E, is also ARRAY_S3[0], ARRAY_T3[1], ARRAY_B4[0]
	 * and ARRAY_L5[0].
	 */
	public static final int[] ARRAY_J1 = { 0x0101000E, 0x7F04004F, 0x7F040050, 0x7F040064, 0x7F040163, 0x7F040173, 0x7F04018E, 0x7F04018F, 0x7F0401C9, 0x7F0401D8, 0x7F04029F, 0x7F04031A, 0x7F040330, 0x7F04034E, 0x7F040351, 0x7F04035C, 0x7F040458 };
	/**
	 * Its one value equals ARRAY_I1[0].
	 */
	public static final int[] ARRAY_Z1 = { 0x7F040059 };
	public static final int[] ARRAY_a2 = { 0x7F040207, 0x7F04026A };
	/**
	 * Seven consecutive values, so ARRAY_d2[i] is 0x7F0401AF + i for i from 0 to 6; for example
	 * ARRAY_d2[4] is 0x7F0401B3.
	 */
	public static final int[] ARRAY_d2 = { 0x7F0401AF, 0x7F0401B0, 0x7F0401B1, 0x7F0401B2, 0x7F0401B3, 0x7F0401B4, 0x7F0401B5 };
	public static final int[] ARRAY_e2 = { 0x01010532, 0x01010533, 0x0101053F, 0x0101056F, 0x01010570, 0x7F0401AD, 0x7F0401B6, 0x7F0401B7, 0x7F0401B8, 0x7F040441 };
	public static final int[] ARRAY_f2 = { 0x01010109, 0x01010200, 0x7F0401BA };
	public static final int[] ARRAY_j2 = { 0x0101019D, 0x0101019E, 0x010101A1, 0x010101A2, 0x010101A3, 0x010101A4, 0x01010201, 0x0101020B, 0x01010510, 0x01010511, 0x01010512, 0x01010513 };
	/**
	 * ARRAY_k2[0] is 0x010101A5, the same value as ARRAY_x1[0].
	 */
	public static final int[] ARRAY_k2 = { 0x010101A5, 0x01010514 };
	public static final int[] ARRAY_l2 = { 0x7F040034, 0x7F040075, 0x7F040108, 0x7F04011D, 0x7F0402E5, 0x7F040332, 0x7F040333, 0x7F040334, 0x7F040466 };
	public static final int[] ARRAY_m2 = { 0x7F0402E7, 0x7F0402E9, 0x7F0402EA };
	/**
	 * Has 18 entries. Its indices 1 to 11 (0x01010320 through 0x01010440) are exactly the 11
	 * values of ARRAY_b7, so ARRAY_b7[i] equals ARRAY_n2[i + 1].
	 */
	public static final int[] ARRAY_n2 = { 0x0101031F, 0x01010320, 0x01010321, 0x01010322, 0x01010323, 0x01010324, 0x01010325, 0x01010326, 0x01010327, 0x01010328, 0x010103FA, 0x01010440, 0x7F040121, 0x7F0401BC, 0x7F0402C7, 0x7F0402C9, 0x7F04041A, 0x7F04041C };
	/**
	 * ARRAY_o2 and ARRAY_q2 both have 20 entries and agree at indices 0 to 15. At index 16 they
	 * differ: here it is 0x7F040468, while ARRAY_q2[16] is 0x7F040467, and each later entry is
	 * shifted by one value.
	 */
	public static final int[] ARRAY_o2 = { 0x0101031F, 0x01010322, 0x01010323, 0x01010324, 0x01010325, 0x01010326, 0x01010327, 0x01010328, 0x010103FA, 0x01010440, 0x7F040121, 0x7F0401BC, 0x7F0402C7, 0x7F0402C9, 0x7F04041A, 0x7F04041C, 0x7F040468, 0x7F040469, 0x7F04046A, 0x7F04046B };
	public static final int[] ARRAY_p2 = { 0x7F040121, 0x7F04014F, 0x7F0401BC, 0x7F040211, 0x7F0402C9, 0x7F0402F5, 0x7F0402F7, 0x7F0402F8, 0x7F0402F9, 0x7F0402FA, 0x7F04036A, 0x7F04041A };
	public static final int[] ARRAY_q2 = { 0x0101031F, 0x01010322, 0x01010323, 0x01010324, 0x01010325, 0x01010326, 0x01010327, 0x01010328, 0x010103FA, 0x01010440, 0x7F040121, 0x7F0401BC, 0x7F0402C7, 0x7F0402C9, 0x7F04041A, 0x7F04041C, 0x7F040467, 0x7F040468, 0x7F040469, 0x7F04046A };
	public static final int[] ARRAY_r2 = { 0x7F0401BC, 0x7F0402C9, 0x7F0402CA, 0x7F0402CB, 0x7F0402D9, 0x7F0402DB, 0x7F0402DC, 0x7F04041E, 0x7F04041F, 0x7F040420 };
	/**
	 * Has 68 entries and skips 0x7F040243, which ARRAY_z1, ARRAY_A1 and ARRAY_C1 contain, so index
	 * 45 holds 0x7F040242 and index 46 holds 0x7F040244.
	 */
	public static final int[] ARRAY_s2 = { 0x010100C4, 0x010100F4, 0x010100F5, 0x010100F7, 0x010100F8, 0x010100F9, 0x010100FA, 0x010103B5, 0x010103B6, 0x7F040056, 0x7F040057, 0x7F040058, 0x7F04008D, 0x7F0400F5, 0x7F0400F6, 0x7F040224, 0x7F040225, 0x7F040226, 0x7F040227, 0x7F040228, 0x7F040229, 0x7F04022A, 0x7F04022B, 0x7F04022C, 0x7F04022D, 0x7F04022E, 0x7F04022F, 0x7F040230, 0x7F040231, 0x7F040232, 0x7F040233, 0x7F040234, 0x7F040235, 0x7F040236, 0x7F040237, 0x7F040238, 0x7F040239, 0x7F04023A, 0x7F04023B, 0x7F04023C, 0x7F04023D, 0x7F04023E, 0x7F04023F, 0x7F040240, 0x7F040241, 0x7F040242, 0x7F040244, 0x7F040245, 0x7F040246, 0x7F040247, 0x7F040248, 0x7F040249, 0x7F04024A, 0x7F04024B, 0x7F04024C, 0x7F04024D, 0x7F04024F, 0x7F040250, 0x7F040254, 0x7F040255, 0x7F040256, 0x7F040257, 0x7F040258, 0x7F040259, 0x7F04029E, 0x7F0402A3, 0x7F0402B9, 0x7F0402BD };
	public static final int[] ARRAY_t2 = { 0x010100AF, 0x010100C4, 0x01010126, 0x01010127, 0x01010128, 0x7F040143, 0x7F040148, 0x7F0402B6, 0x7F04035B };
	public static final int[] ARRAY_u2 = { 0x010100B3, 0x010100F4, 0x010100F5, 0x01010181 };
	public static final int[] ARRAY_v2 = { 0x7F0401E8, 0x7F0401EC };
	public static final int[] ARRAY_w2 = { 0x010102AC, 0x010102AD };
	/**
	 * Four consecutive values: ARRAY_x2[i] is 0x7F040047 + i.
	 */
	public static final int[] ARRAY_x2 = { 0x7F040047, 0x7F040048, 0x7F040049, 0x7F04004A };
	/**
	 * Five consecutive values: ARRAY_y2[i] is 0x7F04027D + i, ending at 0x7F040281 at index 4.
	 */
	public static final int[] ARRAY_y2 = { 0x7F04027D, 0x7F04027E, 0x7F04027F, 0x7F040280, 0x7F040281 };
	public static final int[] ARRAY_z2 = { 0x01010220 };
	public static final int[] ARRAY_A2 = { 0x010100D4, 0x010101B7, 0x010101B8, 0x010101B9, 0x010101BA, 0x010101E5, 0x7F04004F, 0x7F040050, 0x7F040111, 0x7F040163, 0x7F0401D9, 0x7F0401DB, 0x7F0401DC, 0x7F0401DD, 0x7F0401E0, 0x7F0401E1, 0x7F040330, 0x7F04034E, 0x7F040351, 0x7F040387, 0x7F040388 };
	public static final int[] ARRAY_U2 = { 0x7F040093, 0x7F04034C, 0x7F040369 };
	public static final int[] ARRAY_Y2 = { 0x0101020D, 0x7F04012B, 0x7F04012C, 0x7F04012D, 0x7F04012E, 0x7F0402D6, 0x7F040323, 0x7F040477, 0x7F040478, 0x7F040479 };
	/**
	 * Starts with 0x010101B7 through 0x010101BA, the same four values that sit at indices 1 to 4
	 * of ARRAY_A2.
	 */
	public static final int[] ARRAY_h3 = { 0x010101B7, 0x010101B8, 0x010101B9, 0x010101BA, 0x7F0401F7, 0x7F040200, 0x7F040201, 0x7F040208, 0x7F040209, 0x7F04020D };
	public static final int[] ARRAY_s3 = { 0x010101E5, 0x7F040088, 0x7F040095, 0x7F040097, 0x7F040098, 0x7F040099, 0x7F040330, 0x7F04034E, 0x7F040351, 0x7F040381, 0x7F040387, 0x7F040388 };
	/**
	 * ARRAY_C3 and ARRAY_D3 hold identical contents but are separate objects. Both end with
	 * 0x7F040459, which is the single value of ARRAY_S4.
	 */
	public static final int[] ARRAY_C3 = { 0x7F040083, 0x7F040459 };
	public static final int[] ARRAY_D3 = { 0x7F040083, 0x7F040459 };
	public static final int[] ARRAY_E3 = { 0x7F04034E, 0x7F040351 };
	/**
	 * ARRAY_H3 and ARRAY_L3 differ only at index 0 (0x010104B6 here, 0x01010034 there); indices 1
	 * and 2 match.
	 */
	public static final int[] ARRAY_H3 = { 0x010104B6, 0x0101057F, 0x7F040269 };
	public static final int[] ARRAY_L3 = { 0x01010034, 0x0101057F, 0x7F040269 };
	public static final int[] ARRAY_P3 = { 0x7F0400BC, 0x7F040212 };
	public static final int[] ARRAY_Q3 = { 0x7F0402D0 };
	public static final int[] ARRAY_S3 = { 0x0101000E, 0x010100D0, 0x01010194, 0x010101DE, 0x010101DF, 0x010101E0 };
	/**
	 * Has 23 entries. It contains 0x01010002 at index 0 and then every value of ARRAY_S3 except
	 * 0x010101E0, but at other indices: 0x010100D0 is ARRAY_S3[1] yet ARRAY_T3[2].
	 */
	public static final int[] ARRAY_T3 = { 0x01010002, 0x0101000E, 0x010100D0, 0x01010106, 0x01010194, 0x010101DE, 0x010101DF, 0x010101E1, 0x010101E2, 0x010101E3, 0x010101E4, 0x010101E5, 0x0101026F, 0x7F04000D, 0x7F040021, 0x7F040023, 0x7F040033, 0x7F0400F9, 0x7F0401E0, 0x7F0401E1, 0x7F0402D8, 0x7F040356, 0x7F04040B };
	public static final int[] ARRAY_U3 = { 0x010100AE, 0x0101012C, 0x0101012D, 0x0101012E, 0x0101012F, 0x01010130, 0x01010131, 0x7F040319, 0x7F040389 };
	/**
	 * Six consecutive values: ARRAY_V3[i] is 0x7F0402BE + i, ending at 0x7F0402C3 at index 5.
	 */
	public static final int[] ARRAY_V3 = { 0x7F0402BE, 0x7F0402BF, 0x7F0402C0, 0x7F0402C1, 0x7F0402C2, 0x7F0402C3 };
	public static final int[] ARRAY_W3 = { 0x7F040035, 0x7F04014F, 0x7F0402C6, 0x7F0402C8, 0x7F0402F5, 0x7F04041A };
	public static final int[] ARRAY_X3 = { 0x7F0402DA, 0x7F0402DD };
	public static final int[] ARRAY_Y3 = { 0x7F040038, 0x7F040120, 0x7F04021B, 0x7F0402C4, 0x7F0402C7, 0x7F04035D };
	public static final int[] ARRAY_Z3 = { 0x7F040130, 0x7F04021C };
	public static final int[] ARRAY_a4 = { 0x7F0403BB, 0x7F0403BC, 0x7F0403BD };
	/**
	 * Has 23 entries; indices 11 to 17 hold the consecutive values 0x7F040200 through 0x7F040206.
	 */
	public static final int[] ARRAY_b4 = { 0x010100D4, 0x010100DD, 0x0101011F, 0x7F040163, 0x7F0401C2, 0x7F0401F6, 0x7F0401F8, 0x7F0401FA, 0x7F0401FB, 0x7F0401FC, 0x7F0401FD, 0x7F040200, 0x7F040201, 0x7F040202, 0x7F040203, 0x7F040204, 0x7F040205, 0x7F040206, 0x7F04020A, 0x7F04020D, 0x7F0402B7, 0x7F04034E, 0x7F040351 };
	public static final int[] ARRAY_c4 = { 0x7F0400B8, 0x7F0403BA };
	public static final int[] ARRAY_d4 = { 0x7F04014C, 0x7F04014D, 0x7F04014E, 0x7F040267, 0x7F04029A, 0x7F0402A2, 0x7F0402CC, 0x7F0402D4, 0x7F0402DE, 0x7F04040C, 0x7F04040D, 0x7F04040E };
	public static final int[] ARRAY_e4 = { 0x01010176, 0x010102C9, 0x7F0402E4 };
	public static final int[] ARRAY_f4 = { 0x7F04037E };
	public static final int[] ARRAY_g4 = { 0x010100DC, 0x0101031F, 0x7F040243, 0x7F0402C7, 0x7F040463 };
	/**
	 * Its one value equals ARRAY_r1[1].
	 */
	public static final int[] ARRAY_h4 = { 0x7F040294 };
	public static final int[] ARRAY_j4 = { 0x7F0402BB, 0x7F040460 };
	public static final int[] ARRAY_k4 = { 0x7F0402E6, 0x7F0402EC };
	public static final int[] ARRAY_l4 = { 0x010100C4, 0x010100EB, 0x010100F1, 0x7F040190, 0x7F040191, 0x7F040192, 0x7F040193, 0x7F040194, 0x7F04021D, 0x7F04032E, 0x7F04036F, 0x7F040376 };
	public static final int[] ARRAY_m4 = { 0x7F0401F2 };
	public static final int[] ARRAY_n4 = { 0x7F040060 };
	public static final int[] ARRAY_o4 = { 0x010100DA, 0x0101011F, 0x01010220, 0x01010264, 0x7F0400BE, 0x7F0400F1, 0x7F040131, 0x7F0401BF, 0x7F0401E3, 0x7F04021A, 0x7F04031F, 0x7F040320, 0x7F040343, 0x7F040344, 0x7F04038A, 0x7F040392, 0x7F040465 };
	/**
	 * 0x7F040111 is skipped, so ARRAY_p4[4] is 0x7F040110 and ARRAY_p4[5] is 0x7F040112.
	 */
	public static final int[] ARRAY_p4 = { 0x7F04010C, 0x7F04010D, 0x7F04010E, 0x7F04010F, 0x7F040110, 0x7F040112, 0x7F040113, 0x7F040114, 0x7F040115, 0x7F040116 };
	/**
	 * Indices 0 to 6 hold 0x7F040100 through 0x7F040106 in order. ARRAY_n0 holds five of these but
	 * not 0x7F040102 or 0x7F040105.
	 */
	public static final int[] ARRAY_A4 = { 0x7F040100, 0x7F040101, 0x7F040102, 0x7F040103, 0x7F040104, 0x7F040105, 0x7F040106, 0x7F04034E, 0x7F040351, 0x7F040387, 0x7F040388 };
	public static final int[] ARRAY_B4 = { 0x0101000E, 0x01010024, 0x01010146, 0x010102DE, 0x010102DF, 0x7F0401C0, 0x7F0401C1, 0x7F040216, 0x7F040217, 0x7F0403E6, 0x7F0403E7, 0x7F0403E8, 0x7F0403E9, 0x7F0403EA, 0x7F0403EE, 0x7F0403EF, 0x7F0403F0, 0x7F0403F4, 0x7F040411, 0x7F040412, 0x7F040413, 0x7F040415 };
	public static final int[] ARRAY_C4 = { 0x7F04036C, 0x7F04036D, 0x7F04036E };
	public static final int[] ARRAY_D4 = { 0x0101011F, 0x7F040022, 0x7F040036, 0x7F04004C, 0x7F04004F, 0x7F040050, 0x7F040163, 0x7F04029B };
	public static final int[] ARRAY_M4 = { 0x010100B2, 0x01010176, 0x0101017B, 0x01010262, 0x7F04030A };
	public static final int[] ARRAY_N4 = { 0x010100D0, 0x7F0400F7 };
	/**
	 * Same contents as ARRAY_h, but a distinct array object.
	 */
	public static final int[] ARRAY_O4 = { 0x0101011C, 0x01010194, 0x01010195, 0x01010196, 0x0101030C, 0x0101030D };
	public static final int[] ARRAY_P4 = { 0x01010199 };
	public static final int[] ARRAY_Q4 = { 0x7F040132 };
	/**
	 * Has 14 entries; 0x01010142 at index 2 is also ARRAY_y[0].
	 */
	public static final int[] ARRAY_R4 = { 0x01010124, 0x01010125, 0x01010142, 0x7F04035F, 0x7F040374, 0x7F040397, 0x7F040398, 0x7F04039C, 0x7F0403EB, 0x7F0403EC, 0x7F0403ED, 0x7F040410, 0x7F040417, 0x7F040418 };
	public static final int[] ARRAY_S4 = { 0x7F040459 };
	public static final int[] ARRAY_T4 = { 0x01010002, 0x010100F2, 0x0101014F };
	/**
	 * Has 26 entries. Indices 0 to 22 follow ARRAY_U4[i] = 0x7F04039F + i, up to 0x7F0403B5.
	 * Because 0x7F0403B6 is absent, index 23 holds 0x7F0403B7, not 0x7F0403B6.
	 */
	public static final int[] ARRAY_U4 = { 0x7F04039F, 0x7F0403A0, 0x7F0403A1, 0x7F0403A2, 0x7F0403A3, 0x7F0403A4, 0x7F0403A5, 0x7F0403A6, 0x7F0403A7, 0x7F0403A8, 0x7F0403A9, 0x7F0403AA, 0x7F0403AB, 0x7F0403AC, 0x7F0403AD, 0x7F0403AE, 0x7F0403AF, 0x7F0403B0, 0x7F0403B1, 0x7F0403B2, 0x7F0403B3, 0x7F0403B4, 0x7F0403B5, 0x7F0403B7, 0x7F0403B8, 0x7F0403B9 };
	/**
	 * Has 16 entries: 12 with the 0x0101 upper half at indices 0 to 11, then four values shared
	 * with ARRAY_A.
	 */
	public static final int[] ARRAY_v5 = { 0x01010095, 0x01010096, 0x01010097, 0x01010098, 0x0101009A, 0x0101009B, 0x01010161, 0x01010162, 0x01010163, 0x01010164, 0x010103AC, 0x01010585, 0x7F0401AE, 0x7F0401B7, 0x7F0403BE, 0x7F0403DB };
	public static final int[] ARRAY_J5 = { 0x7F0403D9 };
	/**
	 * Has 63 entries, indices 0 to 62, so 62 (the largest ID_ value, ID_U6) reaches its last slot
	 * and 63 would throw ArrayIndexOutOfBoundsException.
	 */
	public static final int[] ARRAY_L5 = { 0x0101000E, 0x0101009A, 0x01010150, 0x7F04006A, 0x7F04006B, 0x7F04006C, 0x7F04006D, 0x7F04006E, 0x7F04006F, 0x7F040070, 0x7F040071, 0x7F040072, 0x7F040073, 0x7F040074, 0x7F040117, 0x7F040118, 0x7F040119, 0x7F04011A, 0x7F04011B, 0x7F04011C, 0x7F04016A, 0x7F04016B, 0x7F04016C, 0x7F04016D, 0x7F04016E, 0x7F04016F, 0x7F040176, 0x7F040177, 0x7F040178, 0x7F040179, 0x7F04017A, 0x7F04017B, 0x7F04017C, 0x7F04017F, 0x7F0401C4, 0x7F0401C5, 0x7F0401C6, 0x7F0401C7, 0x7F0401D0, 0x7F0401D1, 0x7F0401D3, 0x7F0401D4, 0x7F0402F0, 0x7F0402F1, 0x7F0402F2, 0x7F0402F3, 0x7F0402F4, 0x7F0402FE, 0x7F0402FF, 0x7F040300, 0x7F040316, 0x7F040317, 0x7F040318, 0x7F04034E, 0x7F040351, 0x7F040378, 0x7F040379, 0x7F04037A, 0x7F04037B, 0x7F04037C, 0x7F04038F, 0x7F040390, 0x7F040391 };
	public static final int[] ARRAY_V6 = { 0x01010034, 0x7F040171, 0x7F040172 };
	/**
	 * Has 30 entries. Indices 5 to 10 hold 0x7F0400FA through 0x7F0400FF, the same run found at
	 * indices 3 to 8 of ARRAY_a.
	 */
	public static final int[] ARRAY_Z6 = { 0x010100AF, 0x01010140, 0x7F04007D, 0x7F0400C6, 0x7F0400C7, 0x7F0400FA, 0x7F0400FB, 0x7F0400FC, 0x7F0400FD, 0x7F0400FE, 0x7F0400FF, 0x7F04027B, 0x7F04027C, 0x7F04029C, 0x7F0402B7, 0x7F0402CE, 0x7F0402CF, 0x7F04030A, 0x7F04038B, 0x7F04038C, 0x7F04038D, 0x7F0403F8, 0x7F0403FB, 0x7F0403FC, 0x7F0403FD, 0x7F0403FE, 0x7F0403FF, 0x7F040400, 0x7F040402, 0x7F040403 };
	public static final int[] ARRAY_a7 = { 0x01010034, 0x010100D5, 0x010100F6, 0x0101013F, 0x01010140, 0x0101014F, 0x7F04004F };
	public static final int[] ARRAY_b7 = { 0x01010320, 0x01010321, 0x01010322, 0x01010323, 0x01010324, 0x01010325, 0x01010326, 0x01010327, 0x01010328, 0x010103FA, 0x01010440 };
	public static final int[] ARRAY_c7 = { 0x010100D0, 0x7F040043, 0x7F0400F3, 0x7F0400F4, 0x7F04015E, 0x7F04021C, 0x7F0402C5, 0x7F0402F5, 0x7F040377, 0x7F040419, 0x7F04041B };
	public static final int[] ARRAY_d7 = { 0x7F0400F7, 0x7F040328, 0x7F040329, 0x7F04032A, 0x7F04032B };
	/**
	 * Starts with 0x01010000, the smallest value in the class, and has five entries.
	 */
	public static final int[] ARRAY_e7 = { 0x01010000, 0x010100DA, 0x7F0402E8, 0x7F0402EB, 0x7F0403E3 };
	public static final int[] ARRAY_f7 = { 0x010100D4, 0x7F04004F, 0x7F040050 };
	/**
	 * Its one value, 0x010100C4, is also the first entry of ARRAY_z1, ARRAY_A1, ARRAY_C1, ARRAY_s2
	 * and ARRAY_l4, and is ARRAY_t2[1].
	 */
	public static final int[] ARRAY_g7 = { 0x010100C4 };
	/**
	 * All three entries carry the 0x0101 upper half, and 0x010100D0 at index 0 is also the first
	 * entry of ARRAY_i, ARRAY_N4 and ARRAY_c7.
	 */
	public static final int[] ARRAY_h7 = { 0x010100D0, 0x010100F2, 0x010100F3 };
}
