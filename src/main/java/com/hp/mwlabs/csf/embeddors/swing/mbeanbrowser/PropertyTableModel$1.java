package com.hp.mwlabs.csf.embeddors.swing.mbeanbrowser;
