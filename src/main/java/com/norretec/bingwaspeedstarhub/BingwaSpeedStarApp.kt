package com.norretec.bingwaspeedstarhub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

private val HubColors = darkColorScheme(
    primary = HubGold,
    onPrimary = HubDark,
    background = HubDark,
    onBackground = HubText,
    surface = HubDark,
    onSurface = HubText,
    surfaceVariant = HubCard,
    onSurfaceVariant = HubMuted,
    surfaceContainerLow = HubCard,
    outline = HubBorder,
)

/**
 * The whole app: a stored session is validated first (Checking), then the sign-in form or the
 * drawer with every HubScreen.
 */
@Composable
fun BingwaSpeedStarApp() {
    val appContext = LocalContext.current.applicationContext
    var authState by remember {
        mutableStateOf(
            if (HubAuthSessionStorage.isLoggedIn(appContext)) HubAuthState.Checking else HubAuthState.LoggedOut
        )
    }

    LaunchedEffect(Unit) {
        if (authState == HubAuthState.Checking) {
            // validateSession clears the session only when the server refuses it (401/403); other
            // failures keep it, so the app opens with the stored session.
            HubAccountRepository.validateSession(appContext)
            authState = if (HubAuthSessionStorage.isLoggedIn(appContext)) HubAuthState.LoggedIn else HubAuthState.LoggedOut
        }
    }

    MaterialTheme(colorScheme = HubColors) {
        Surface(Modifier.fillMaxSize(), color = HubDark) {
            when (authState) {
                HubAuthState.Checking -> Box(
                    Modifier.fillMaxSize().padding(24.dp),
                    contentAlignment = Alignment.Center
                ) { CircularProgressIndicator(color = HubGold) }

                HubAuthState.LoggedOut -> HubSignInForm(onSignedIn = { authState = HubAuthState.LoggedIn })

                HubAuthState.LoggedIn -> HubMainScreen(onLogout = {
                    HubAccountRepository.logout(appContext)
                    authState = HubAuthState.LoggedOut
                })
            }
        }
    }
}

@Composable
private fun HubSignInForm(onSignedIn: () -> Unit) {
    val appContext = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center
    ) {
        Text("SPEEDSTAR HUB", color = HubGold, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(4.dp))
        Text("Sign in to your HUB account", color = HubMuted)
        Spacer(Modifier.height(20.dp))
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("Email") },
            singleLine = true,
            enabled = !busy,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Password") },
            singleLine = true,
            enabled = !busy,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth()
        )
        error?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(20.dp))
        Button(
            onClick = {
                scope.launch {
                    busy = true
                    error = null
                    HubAccountRepository.login(appContext, email, password)
                        .onSuccess { onSignedIn() }
                        .onFailure { error = it.message ?: "Login failed." }
                    busy = false
                }
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth().height(52.dp)
        ) {
            if (busy) {
                CircularProgressIndicator(Modifier.size(20.dp), color = HubDark, strokeWidth = 2.dp)
            } else {
                Text("Sign in", fontWeight = FontWeight.Bold)
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HubMainScreen(onLogout: () -> Unit) {
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    var current by remember { mutableStateOf(HubScreen.Dashboard) }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet(drawerContainerColor = HubCard) {
                // Scrolls so that the last entries and Sign out stay reachable on a short or
                // landscape screen, where nine entries do not fit.
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text(
                        "SPEEDSTAR HUB",
                        color = HubGold,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(24.dp)
                    )
                    HubScreen.entries.forEach { screen ->
                        NavigationDrawerItem(
                            label = { Text(screen.title) },
                            icon = { Icon(screen.icon, contentDescription = null) },
                            selected = screen == current,
                            onClick = {
                                current = screen
                                scope.launch { closeDrawer(drawerState) }
                            },
                            modifier = Modifier.padding(horizontal = 12.dp)
                        )
                    }
                    NavigationDrawerItem(
                        label = { Text("Sign out") },
                        icon = { Icon(Icons.Default.ExitToApp, contentDescription = null) },
                        selected = false,
                        onClick = { scope.launch { closeDrawerAndLogout(drawerState, onLogout) } },
                        modifier = Modifier.padding(horizontal = 12.dp)
                    )
                }
            }
        }
    ) {
        Scaffold(
            containerColor = HubDark,
            topBar = {
                TopAppBar(
                    title = { Text(current.title) },
                    navigationIcon = {
                        IconButton(onClick = { scope.launch { openDrawer(drawerState) } }) {
                            Icon(Icons.Default.Menu, contentDescription = "Menu")
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = HubCard,
                        titleContentColor = HubText,
                        navigationIconContentColor = HubGold
                    )
                )
            }
        ) { padding ->
            val modifier = Modifier.padding(padding)
            when (current) {
                HubScreen.Dashboard -> HubDashboardScreen(modifier)
                HubScreen.Transactions -> HubTransactionsScreen(modifier)
                HubScreen.Messages -> HubMessagesScreen(modifier)
                HubScreen.Pending -> HubPendingScreen(modifier)
                HubScreen.Offers -> HubOffersScreen(modifier)
                HubScreen.Devices -> HubDevicesScreen(modifier)
                HubScreen.Subscription -> HubSubscriptionScreen(modifier)
                HubScreen.Settings -> HubSettingsScreen(onLogout, modifier)
            }
        }
    }
}
