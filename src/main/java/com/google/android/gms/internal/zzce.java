/*
 * Runs a fixed bit-mixing pass over a shared zzby state object and then serializes 64 of its
 * fields into a 256-byte buffer. The single method zzb works through a long chain of AND, OR, XOR
 * and NOT steps, and each step writes its result back into a field of that object. Later steps
 * then read those new values. Because the state is changed in place, anyone else holding the same
 * zzby sees the changed fields afterward. A second call to zzb on the same instance starts from
 * different values and produces different bytes.
 */
package com.google.android.gms.internal;

/**
 * Implementation of zzca whose only field is the state reference; all of the work happens in zzb.
 */
final class zzce implements zzca
{
    /**
     * The state object is shared, not copied, so every write made in zzb lands in the instance
     * passed to the constructor.
     */
    private zzby zzpI;

    zzce(zzby hashstate)
    {
        // Stored without a null check; a null state fails only later, with a NullPointerException
        // on the first field access in zzb.
        zzpI = hashstate;
    }

    // Runs a final mixing round over the shared state, then writes 64 state words
    // into output as little-endian bytes. The input array is not read.
    @Override
    public final void zzb(byte input[], byte output[])
    {
        zzpI.zznd = zzpI.zzoE & ~zzpI.zznJ;
        // The local hashstate is reset from zzpI before each step, so it always names the same
        // object; reads and writes through either name see the same fields.
        zzby hashstate = zzpI;
        hashstate.zzpc = hashstate.zzoE & ~zzpI.zznd;
        hashstate = zzpI;
        // zzmg is built from zzom|zzpc, masked by ~zznY and XORed with the new zzoO; it then feeds
        // zzpj, which reaches zzlZ through the zzoW chain.
        hashstate.zzmg = hashstate.zzom | zzpI.zzpc;
        hashstate = zzpI;
        hashstate.zzmg = hashstate.zzmg & ~zzpI.zznY;
        hashstate = zzpI;
        hashstate.zzoO = hashstate.zznd ^ zzpI.zzoO;
        hashstate = zzpI;
        hashstate.zzmg = hashstate.zzoO ^ zzpI.zzmg;
        hashstate = zzpI;
        hashstate.zzpj = hashstate.zzmg ^ zzpI.zzpj;
        hashstate = zzpI;
        hashstate.zzpu = hashstate.zzoO ^ zzpI.zzpu;
        hashstate = zzpI;
        hashstate.zzpu = hashstate.zzow & zzpI.zzpu;
        hashstate = zzpI;
        hashstate.zzpu = hashstate.zznL ^ zzpI.zzpu;
        hashstate = zzpI;
        hashstate.zznL = hashstate.zznd ^ zzpI.zzom;
        hashstate = zzpI;
        hashstate.zznL = hashstate.zznY & zzpI.zznL;
        hashstate = zzpI;
        hashstate.zznL = hashstate.zznw ^ zzpI.zznL;
        hashstate = zzpI;
        hashstate.zznw = hashstate.zzow & zzpI.zznL;
        hashstate = zzpI;
        hashstate.zznw = hashstate.zznL ^ zzpI.zznw;
        hashstate = zzpI;
        hashstate.zznw = hashstate.zzng | zzpI.zznw;
        hashstate = zzpI;
        hashstate.zznw = hashstate.zzpu ^ zzpI.zznw;
        hashstate = zzpI;
        hashstate.zzmr = hashstate.zznw ^ zzpI.zzmr;
        hashstate = zzpI;
        hashstate.zznw = hashstate.zzom | zzpI.zznd;
        hashstate = zzpI;
        hashstate.zznw = hashstate.zzoE ^ zzpI.zznw;
        hashstate = zzpI;
        hashstate.zznn = hashstate.zznw ^ zzpI.zznn;
        hashstate = zzpI;
        hashstate.zznn = hashstate.zzow & ~zzpI.zznn;
        hashstate = zzpI;
        hashstate.zznn = hashstate.zznH ^ zzpI.zznn;
        hashstate = zzpI;
        hashstate.zznn = hashstate.zznn & ~zzpI.zzng;
        hashstate = zzpI;
        hashstate.zznH = hashstate.zznd & ~zzpI.zzom;
        hashstate = zzpI;
        hashstate.zznH = hashstate.zznJ ^ zzpI.zznH;
        hashstate = zzpI;
        hashstate.zznH = hashstate.zznY & ~zzpI.zznH;
        hashstate = zzpI;
        hashstate.zznw = hashstate.zzom | zzpI.zznd;
        hashstate = zzpI;
        hashstate.zznw = hashstate.zzmz ^ zzpI.zznw;
        hashstate = zzpI;
        hashstate.zznw = hashstate.zznY & ~zzpI.zznw;
        hashstate = zzpI;
        // zzmw is masked with the old zzoE. Its value flows through zzmD into zzoA, and from there
        // into two outputs: zznf (bytes 248 to 251) and zzmV (bytes 208 to 211).
        hashstate.zzmw = hashstate.zzmw & ~zzpI.zzoE;
        hashstate = zzpI;
        hashstate.zzmw = hashstate.zznl ^ zzpI.zzmw;
        hashstate = zzpI;
        hashstate.zzmD = hashstate.zzmw ^ zzpI.zzmD;
        hashstate = zzpI;
        hashstate.zzoA = hashstate.zzmD ^ zzpI.zzoA;
        hashstate = zzpI;
        hashstate.zzmD = hashstate.zzoo | zzpI.zzoA;
        hashstate = zzpI;
        hashstate.zzmD = hashstate.zzoP ^ zzpI.zzmD;
        hashstate = zzpI;
        hashstate.zznf = hashstate.zzmD ^ zzpI.zznf;
        hashstate = zzpI;
        hashstate.zzoA = hashstate.zzoo & zzpI.zzoA;
        hashstate = zzpI;
        hashstate.zzoA = hashstate.zzoP ^ zzpI.zzoA;
        hashstate = zzpI;
        hashstate.zzmV = hashstate.zzoA ^ zzpI.zzmV;
        hashstate = zzpI;
        hashstate.zzoE = hashstate.zznJ ^ zzpI.zzoE;
        hashstate = zzpI;
        hashstate.zzoA = hashstate.zzoE & ~zzpI.zzom;
        hashstate = zzpI;
        hashstate.zzoA = hashstate.zznd ^ zzpI.zzoA;
        hashstate = zzpI;
        hashstate.zznH = hashstate.zzoA ^ zzpI.zznH;
        hashstate = zzpI;
        hashstate.zznH = hashstate.zzow & ~zzpI.zznH;
        hashstate = zzpI;
        // zzoE ^ (zzom | zzoE) equals zzom & ~zzoE bit for bit; for example, zzoE=0b1100 and
        // zzom=0b1010 give 0b1110 ^ 0b1100 = 0b0010.
        hashstate.zzoA = hashstate.zzom | zzpI.zzoE;
        hashstate = zzpI;
        hashstate.zzoA = hashstate.zzoE ^ zzpI.zzoA;
        hashstate = zzpI;
        hashstate.zznw = hashstate.zzoA ^ zzpI.zznw;
        hashstate = zzpI;
        hashstate.zznw = hashstate.zzow & zzpI.zznw;
        hashstate = zzpI;
        hashstate.zzoW = hashstate.zzoE ^ zzpI.zzoW;
        hashstate = zzpI;
        hashstate.zzoW = hashstate.zznY & zzpI.zzoW;
        hashstate = zzpI;
        hashstate.zzoW = hashstate.zzow & zzpI.zzoW;
        hashstate = zzpI;
        hashstate.zzoW = hashstate.zzpc ^ zzpI.zzoW;
        hashstate = zzpI;
        hashstate.zzoW = hashstate.zzng | zzpI.zzoW;
        hashstate = zzpI;
        hashstate.zzoW = hashstate.zzpj ^ zzpI.zzoW;
        hashstate = zzpI;
        hashstate.zzlZ = hashstate.zzoW ^ zzpI.zzlZ;
        hashstate = zzpI;
        hashstate.zzom = hashstate.zzoE ^ zzpI.zzom;
        hashstate = zzpI;
        hashstate.zzmj = hashstate.zzom ^ zzpI.zzmj;
        hashstate = zzpI;
        hashstate.zznH = hashstate.zzmj ^ zzpI.zznH;
        hashstate = zzpI;
        hashstate.zzpw = hashstate.zznH ^ zzpI.zzpw;
        hashstate = zzpI;
        hashstate.zzoh = hashstate.zzpw ^ zzpI.zzoh;
        hashstate = zzpI;
        // Every bit of zzoh is inverted; for example, a low byte of 0x0F becomes 0xF0. This
        // happens before zzoh is written to bytes 8 to 11.
        hashstate.zzoh = ~zzpI.zzoh;
        hashstate = zzpI;
        hashstate.zznh = hashstate.zzoE ^ zzpI.zznh;
        hashstate = zzpI;
        hashstate.zznh = hashstate.zznY & zzpI.zznh;
        hashstate = zzpI;
        hashstate.zznh = hashstate.zzom ^ zzpI.zznh;
        hashstate = zzpI;
        hashstate.zznw = hashstate.zznh ^ zzpI.zznw;
        hashstate = zzpI;
        hashstate.zznn = hashstate.zznw ^ zzpI.zznn;
        hashstate = zzpI;
        hashstate.zzof = hashstate.zznn ^ zzpI.zzof;
        hashstate = zzpI;
        // Serialization starts only after all mixing is done, because six written fields (zzoh,
        // zzlZ, zzof, zzmr, zzmV and zznf) must already hold their new values. Field number k goes
        // to output[4k] through output[4k+3], least significant byte first; for example,
        // 0x12345678 is written as 78 56 34 12.
        output[0] = (byte)hashstate.zznF;
        output[1] = (byte)(zzpI.zznF >>> 8);
        output[2] = (byte)(zzpI.zznF >>> 16);
        // The byte cast keeps only the low 8 bits, so after a shift of 24 the arithmetic >> and
        // the logical >>> yield the same byte.
        output[3] = (byte)(zzpI.zznF >> 24);
        hashstate = zzpI;
        output[4] = (byte)hashstate.zzoY;
        output[5] = (byte)(zzpI.zzoY >>> 8);
        output[6] = (byte)(zzpI.zzoY >>> 16);
        output[7] = (byte)(zzpI.zzoY >> 24);
        hashstate = zzpI;
        output[8] = (byte)hashstate.zzoh;
        output[9] = (byte)(zzpI.zzoh >>> 8);
        output[10] = (byte)(zzpI.zzoh >>> 16);
        output[11] = (byte)(zzpI.zzoh >> 24);
        hashstate = zzpI;
        output[12] = (byte)hashstate.zznX;
        output[13] = (byte)(zzpI.zznX >>> 8);
        output[14] = (byte)(zzpI.zznX >>> 16);
        output[15] = (byte)(zzpI.zznX >> 24);
        hashstate = zzpI;
        output[16] = (byte)hashstate.zzlZ;
        output[17] = (byte)(zzpI.zzlZ >>> 8);
        output[18] = (byte)(zzpI.zzlZ >>> 16);
        output[19] = (byte)(zzpI.zzlZ >> 24);
        hashstate = zzpI;
        output[20] = (byte)hashstate.zzlY;
        output[21] = (byte)(zzpI.zzlY >>> 8);
        output[22] = (byte)(zzpI.zzlY >>> 16);
        output[23] = (byte)(zzpI.zzlY >> 24);
        hashstate = zzpI;
        output[24] = (byte)hashstate.zzmb;
        output[25] = (byte)(zzpI.zzmb >>> 8);
        output[26] = (byte)(zzpI.zzmb >>> 16);
        output[27] = (byte)(zzpI.zzmb >> 24);
        hashstate = zzpI;
        // zzow is used only as a mask above and is never written, so its incoming value is emitted
        // unchanged.
        output[28] = (byte)hashstate.zzow;
        output[29] = (byte)(zzpI.zzow >>> 8);
        output[30] = (byte)(zzpI.zzow >>> 16);
        output[31] = (byte)(zzpI.zzow >> 24);
        hashstate = zzpI;
        output[32] = (byte)hashstate.zzmd;
        output[33] = (byte)(zzpI.zzmd >>> 8);
        output[34] = (byte)(zzpI.zzmd >>> 16);
        output[35] = (byte)(zzpI.zzmd >> 24);
        hashstate = zzpI;
        output[36] = (byte)hashstate.zzpq;
        output[37] = (byte)(zzpI.zzpq >>> 8);
        output[38] = (byte)(zzpI.zzpq >>> 16);
        output[39] = (byte)(zzpI.zzpq >> 24);
        hashstate = zzpI;
        output[40] = (byte)hashstate.zzot;
        output[41] = (byte)(zzpI.zzot >>> 8);
        output[42] = (byte)(zzpI.zzot >>> 16);
        output[43] = (byte)(zzpI.zzot >> 24);
        hashstate = zzpI;
        output[44] = (byte)hashstate.zzme;
        output[45] = (byte)(zzpI.zzme >>> 8);
        output[46] = (byte)(zzpI.zzme >>> 16);
        output[47] = (byte)(zzpI.zzme >> 24);
        hashstate = zzpI;
        output[48] = (byte)hashstate.zznA;
        output[49] = (byte)(zzpI.zznA >>> 8);
        output[50] = (byte)(zzpI.zznA >>> 16);
        output[51] = (byte)(zzpI.zznA >> 24);
        hashstate = zzpI;
        output[52] = (byte)hashstate.zzox;
        output[53] = (byte)(zzpI.zzox >>> 8);
        output[54] = (byte)(zzpI.zzox >>> 16);
        output[55] = (byte)(zzpI.zzox >> 24);
        hashstate = zzpI;
        output[56] = (byte)hashstate.zznR;
        output[57] = (byte)(zzpI.zznR >>> 8);
        output[58] = (byte)(zzpI.zznR >>> 16);
        output[59] = (byte)(zzpI.zznR >> 24);
        hashstate = zzpI;
        output[60] = (byte)hashstate.zzmi;
        output[61] = (byte)(zzpI.zzmi >>> 8);
        output[62] = (byte)(zzpI.zzmi >>> 16);
        output[63] = (byte)(zzpI.zzmi >> 24);
        hashstate = zzpI;
        output[64] = (byte)hashstate.zzof;
        output[65] = (byte)(zzpI.zzof >>> 8);
        output[66] = (byte)(zzpI.zzof >>> 16);
        output[67] = (byte)(zzpI.zzof >> 24);
        hashstate = zzpI;
        output[68] = (byte)hashstate.zznW;
        output[69] = (byte)(zzpI.zznW >>> 8);
        output[70] = (byte)(zzpI.zznW >>> 16);
        output[71] = (byte)(zzpI.zznW >> 24);
        hashstate = zzpI;
        output[72] = (byte)hashstate.zznj;
        output[73] = (byte)(zzpI.zznj >>> 8);
        output[74] = (byte)(zzpI.zznj >>> 16);
        output[75] = (byte)(zzpI.zznj >> 24);
        hashstate = zzpI;
        output[76] = (byte)hashstate.zznV;
        output[77] = (byte)(zzpI.zznV >>> 8);
        output[78] = (byte)(zzpI.zznV >>> 16);
        output[79] = (byte)(zzpI.zznV >> 24);
        hashstate = zzpI;
        output[80] = (byte)hashstate.zzmp;
        output[81] = (byte)(zzpI.zzmp >>> 8);
        output[82] = (byte)(zzpI.zzmp >>> 16);
        output[83] = (byte)(zzpI.zzmp >> 24);
        hashstate = zzpI;
        output[84] = (byte)hashstate.zzmo;
        output[85] = (byte)(zzpI.zzmo >>> 8);
        output[86] = (byte)(zzpI.zzmo >>> 16);
        output[87] = (byte)(zzpI.zzmo >> 24);
        hashstate = zzpI;
        output[88] = (byte)hashstate.zzmr;
        output[89] = (byte)(zzpI.zzmr >>> 8);
        output[90] = (byte)(zzpI.zzmr >>> 16);
        output[91] = (byte)(zzpI.zzmr >> 24);
        hashstate = zzpI;
        output[92] = (byte)hashstate.zzmq;
        output[93] = (byte)(zzpI.zzmq >>> 8);
        output[94] = (byte)(zzpI.zzmq >>> 16);
        output[95] = (byte)(zzpI.zzmq >> 24);
        hashstate = zzpI;
        output[96] = (byte)hashstate.zzoy;
        output[97] = (byte)(zzpI.zzoy >>> 8);
        output[98] = (byte)(zzpI.zzoy >>> 16);
        output[99] = (byte)(zzpI.zzoy >> 24);
        hashstate = zzpI;
        output[100] = (byte)hashstate.zzoH;
        output[101] = (byte)(zzpI.zzoH >>> 8);
        output[102] = (byte)(zzpI.zzoH >>> 16);
        output[103] = (byte)(zzpI.zzoH >> 24);
        hashstate = zzpI;
        output[104] = (byte)hashstate.zznz;
        output[105] = (byte)(zzpI.zznz >>> 8);
        output[106] = (byte)(zzpI.zznz >>> 16);
        output[107] = (byte)(zzpI.zznz >> 24);
        hashstate = zzpI;
        output[108] = (byte)hashstate.zzmu;
        output[109] = (byte)(zzpI.zzmu >>> 8);
        output[110] = (byte)(zzpI.zzmu >>> 16);
        output[111] = (byte)(zzpI.zzmu >> 24);
        hashstate = zzpI;
        output[112] = (byte)hashstate.zzmx;
        output[113] = (byte)(zzpI.zzmx >>> 8);
        output[114] = (byte)(zzpI.zzmx >>> 16);
        output[115] = (byte)(zzpI.zzmx >> 24);
        hashstate = zzpI;
        output[116] = (byte)hashstate.zzmO;
        output[117] = (byte)(zzpI.zzmO >>> 8);
        output[118] = (byte)(zzpI.zzmO >>> 16);
        output[119] = (byte)(zzpI.zzmO >> 24);
        hashstate = zzpI;
        output[120] = (byte)hashstate.zzoB;
        output[121] = (byte)(zzpI.zzoB >>> 8);
        output[122] = (byte)(zzpI.zzoB >>> 16);
        output[123] = (byte)(zzpI.zzoB >> 24);
        hashstate = zzpI;
        output[124] = (byte)hashstate.zzob;
        output[125] = (byte)(zzpI.zzob >>> 8);
        output[126] = (byte)(zzpI.zzob >>> 16);
        output[127] = (byte)(zzpI.zzob >> 24);
        hashstate = zzpI;
        output[128] = (byte)hashstate.zzoc;
        output[129] = (byte)(zzpI.zzoc >>> 8);
        output[130] = (byte)(zzpI.zzoc >>> 16);
        output[131] = (byte)(zzpI.zzoc >> 24);
        hashstate = zzpI;
        output[132] = (byte)hashstate.zzmA;
        output[133] = (byte)(zzpI.zzmA >>> 8);
        output[134] = (byte)(zzpI.zzmA >>> 16);
        output[135] = (byte)(zzpI.zzmA >> 24);
        hashstate = zzpI;
        output[136] = (byte)hashstate.zznN;
        output[137] = (byte)(zzpI.zznN >>> 8);
        output[138] = (byte)(zzpI.zznN >>> 16);
        output[139] = (byte)(zzpI.zznN >> 24);
        hashstate = zzpI;
        output[140] = (byte)hashstate.zzpg;
        output[141] = (byte)(zzpI.zzpg >>> 8);
        output[142] = (byte)(zzpI.zzpg >>> 16);
        output[143] = (byte)(zzpI.zzpg >> 24);
        hashstate = zzpI;
        output[144] = (byte)hashstate.zzmF;
        output[145] = (byte)(zzpI.zzmF >>> 8);
        output[146] = (byte)(zzpI.zzmF >>> 16);
        output[147] = (byte)(zzpI.zzmF >> 24);
        hashstate = zzpI;
        output[148] = (byte)hashstate.zzpf;
        output[149] = (byte)(zzpI.zzpf >>> 8);
        output[150] = (byte)(zzpI.zzpf >>> 16);
        output[151] = (byte)(zzpI.zzpf >> 24);
        hashstate = zzpI;
        output[152] = (byte)hashstate.zzoL;
        output[153] = (byte)(zzpI.zzoL >>> 8);
        output[154] = (byte)(zzpI.zzoL >>> 16);
        output[155] = (byte)(zzpI.zzoL >> 24);
        hashstate = zzpI;
        output[156] = (byte)hashstate.zzmR;
        output[157] = (byte)(zzpI.zzmR >>> 8);
        output[158] = (byte)(zzpI.zzmR >>> 16);
        output[159] = (byte)(zzpI.zzmR >> 24);
        hashstate = zzpI;
        output[160] = (byte)hashstate.zzmJ;
        output[161] = (byte)(zzpI.zzmJ >>> 8);
        output[162] = (byte)(zzpI.zzmJ >>> 16);
        output[163] = (byte)(zzpI.zzmJ >> 24);
        hashstate = zzpI;
        output[164] = (byte)hashstate.zzmc;
        output[165] = (byte)(zzpI.zzmc >>> 8);
        output[166] = (byte)(zzpI.zzmc >>> 16);
        output[167] = (byte)(zzpI.zzmc >> 24);
        hashstate = zzpI;
        output[168] = (byte)hashstate.zzmY;
        output[169] = (byte)(zzpI.zzmY >>> 8);
        output[170] = (byte)(zzpI.zzmY >>> 16);
        output[171] = (byte)(zzpI.zzmY >> 24);
        hashstate = zzpI;
        output[172] = (byte)hashstate.zzmU;
        output[173] = (byte)(zzpI.zzmU >>> 8);
        output[174] = (byte)(zzpI.zzmU >>> 16);
        output[175] = (byte)(zzpI.zzmU >> 24);
        hashstate = zzpI;
        output[176] = (byte)hashstate.zzmN;
        output[177] = (byte)(zzpI.zzmN >>> 8);
        output[178] = (byte)(zzpI.zzmN >>> 16);
        output[179] = (byte)(zzpI.zzmN >> 24);
        hashstate = zzpI;
        // zznJ is read during mixing but never assigned, so these four bytes match its value on
        // entry.
        output[180] = (byte)hashstate.zznJ;
        output[181] = (byte)(zzpI.zznJ >>> 8);
        output[182] = (byte)(zzpI.zznJ >>> 16);
        output[183] = (byte)(zzpI.zznJ >> 24);
        hashstate = zzpI;
        output[184] = (byte)hashstate.zzmP;
        output[185] = (byte)(zzpI.zzmP >>> 8);
        output[186] = (byte)(zzpI.zzmP >>> 16);
        output[187] = (byte)(zzpI.zzmP >> 24);
        hashstate = zzpI;
        output[188] = (byte)hashstate.zznm;
        output[189] = (byte)(zzpI.zznm >>> 8);
        output[190] = (byte)(zzpI.zznm >>> 16);
        output[191] = (byte)(zzpI.zznm >> 24);
        hashstate = zzpI;
        output[192] = (byte)hashstate.zzmf;
        output[193] = (byte)(zzpI.zzmf >>> 8);
        output[194] = (byte)(zzpI.zzmf >>> 16);
        output[195] = (byte)(zzpI.zzmf >> 24);
        hashstate = zzpI;
        output[196] = (byte)hashstate.zznD;
        output[197] = (byte)(zzpI.zznD >>> 8);
        output[198] = (byte)(zzpI.zznD >>> 16);
        output[199] = (byte)(zzpI.zznD >> 24);
        hashstate = zzpI;
        output[200] = (byte)hashstate.zzmT;
        output[201] = (byte)(zzpI.zzmT >>> 8);
        output[202] = (byte)(zzpI.zzmT >>> 16);
        output[203] = (byte)(zzpI.zzmT >> 24);
        hashstate = zzpI;
        output[204] = (byte)hashstate.zznx;
        output[205] = (byte)(zzpI.zznx >>> 8);
        output[206] = (byte)(zzpI.zznx >>> 16);
        output[207] = (byte)(zzpI.zznx >> 24);
        hashstate = zzpI;
        output[208] = (byte)hashstate.zzmV;
        output[209] = (byte)(zzpI.zzmV >>> 8);
        output[210] = (byte)(zzpI.zzmV >>> 16);
        output[211] = (byte)(zzpI.zzmV >> 24);
        hashstate = zzpI;
        // zznY is used as a mask throughout but is never assigned, so it is written as it arrived.
        output[212] = (byte)hashstate.zznY;
        output[213] = (byte)(zzpI.zznY >>> 8);
        output[214] = (byte)(zzpI.zznY >>> 16);
        output[215] = (byte)(zzpI.zznY >> 24);
        hashstate = zzpI;
        output[216] = (byte)hashstate.zzmX;
        output[217] = (byte)(zzpI.zzmX >>> 8);
        output[218] = (byte)(zzpI.zzmX >>> 16);
        output[219] = (byte)(zzpI.zzmX >> 24);
        hashstate = zzpI;
        output[220] = (byte)hashstate.zzmM;
        output[221] = (byte)(zzpI.zzmM >>> 8);
        output[222] = (byte)(zzpI.zzmM >>> 16);
        output[223] = (byte)(zzpI.zzmM >> 24);
        hashstate = zzpI;
        output[224] = (byte)hashstate.zzoZ;
        output[225] = (byte)(zzpI.zzoZ >>> 8);
        output[226] = (byte)(zzpI.zzoZ >>> 16);
        output[227] = (byte)(zzpI.zzoZ >> 24);
        hashstate = zzpI;
        output[228] = (byte)hashstate.zzoz;
        output[229] = (byte)(zzpI.zzoz >>> 8);
        output[230] = (byte)(zzpI.zzoz >>> 16);
        output[231] = (byte)(zzpI.zzoz >> 24);
        hashstate = zzpI;
        output[232] = (byte)hashstate.zzol;
        output[233] = (byte)(zzpI.zzol >>> 8);
        output[234] = (byte)(zzpI.zzol >>> 16);
        output[235] = (byte)(zzpI.zzol >> 24);
        hashstate = zzpI;
        output[236] = (byte)hashstate.zzpm;
        output[237] = (byte)(zzpI.zzpm >>> 8);
        output[238] = (byte)(zzpI.zzpm >>> 16);
        output[239] = (byte)(zzpI.zzpm >> 24);
        hashstate = zzpI;
        output[240] = (byte)hashstate.zzoV;
        output[241] = (byte)(zzpI.zzoV >>> 8);
        output[242] = (byte)(zzpI.zzoV >>> 16);
        output[243] = (byte)(zzpI.zzoV >> 24);
        hashstate = zzpI;
        output[244] = (byte)hashstate.zzny;
        output[245] = (byte)(zzpI.zzny >>> 8);
        output[246] = (byte)(zzpI.zzny >>> 16);
        output[247] = (byte)(zzpI.zzny >> 24);
        hashstate = zzpI;
        output[248] = (byte)hashstate.zznf;
        output[249] = (byte)(zzpI.zznf >>> 8);
        output[250] = (byte)(zzpI.zznf >>> 16);
        output[251] = (byte)(zzpI.zznf >> 24);
        hashstate = zzpI;
        // The last word fills bytes 252 to 255. A shorter output array throws
        // ArrayIndexOutOfBoundsException partway through, after the state has already been mutated
        // and some bytes written.
        output[252] = (byte)hashstate.zznE;
        output[253] = (byte)(zzpI.zznE >>> 8);
        output[254] = (byte)(zzpI.zznE >>> 16);
        output[255] = (byte)(zzpI.zznE >> 24);
    }
}
