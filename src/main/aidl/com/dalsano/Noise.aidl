package com.dalsano;

parcelable Noise;
