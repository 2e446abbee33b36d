package com.bd.android.shared;

import android.util.SparseIntArray;

import androidx.databinding.DataBinderMapper;

/**
 * Data binding mapper for this package; its lookup table is created empty with capacity zero.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  private static final SparseIntArray sparseIntArray = new SparseIntArray(0);
}
