package com.lantavia.epaassdk.pcaas

/*
     Types of routines
    */
    enum class RoutineType {
        /**
         * Kinds of routine; the constant names are what `name` and `valueOf` use.
         */
        FOCUS_TIME, BED_TIME, FAMILY_TIME
    }
