package com.bd.android.shared;

import android.util.SparseIntArray;

import k0.a_2;

/**
 * Data binding mapper for this package; its lookup table is created empty with capacity zero.
 */
public class DataBinderMapperImpl extends a_2 {
  private static final SparseIntArray sparseIntArray = new SparseIntArray(0);
}
