package com.mg.p2pmaster;

/**
 * Message ids whose ordinals follow declaration order. Reordering them changes the ordinals.
 */
enum HANDLER_ID2 {
	ID_TEST,
	ID_PROCESS_SEARCH_DEV
}
