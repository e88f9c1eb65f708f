package com.norretec.bingwaspeedstarhub

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun HubPendingScreen(modifier: Modifier = Modifier) {
    Text("Pending", modifier = modifier)
}
