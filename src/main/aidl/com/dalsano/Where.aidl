package com.dalsano;

parcelable Where;
