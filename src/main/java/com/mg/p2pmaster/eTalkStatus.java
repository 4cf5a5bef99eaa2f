package com.mg.p2pmaster;

enum eTalkStatus
{
	None,		// default, device is free
	Requesting,	// this app requested 
	Speaking,	// this app is speaking
};
