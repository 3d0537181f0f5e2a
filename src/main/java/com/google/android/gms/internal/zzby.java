/*
 * A package-private holder of int fields with no methods; every field starts at 0 and can only be
 * accessed from within this package.
 */
package com.google.android.gms.internal;

/**
 * The 32-bit state words that zzce mixes and writes out.
 */
final class zzby {
    int zzlY, zzlZ, zzmA, zzmD, zzmF, zzmJ, zzmM, zzmN, zzmO, zzmP, zzmR, zzmT, zzmU, zzmV,
        zzmX, zzmY, zzmb, zzmc, zzmd, zzme, zzmf, zzmg, zzmi, zzmj, zzmo, zzmp, zzmq, zzmr,
        zzmu, zzmw, zzmx, zzmz, zznA, zznD, zznE, zznF, zznH, zznJ, zznL, zznN, zznR, zznV,
        zznW, zznX, zznY, zznd, zznf, zzng, zznh, zznj, zznl, zznm, zznn, zznw, zznx, zzny,
        zznz, zzoA, zzoB, zzoE, zzoH, zzoL, zzoO, zzoP, zzoV, zzoW, zzoY, zzoZ, zzob, zzoc,
        zzof, zzoh, zzol, zzom, zzoo, zzot, zzow, zzox, zzoy, zzoz, zzpc, zzpf, zzpg, zzpj,
        zzpm, zzpq, zzpu, zzpw;
}
