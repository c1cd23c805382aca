#!/usr/bin/env bash
# Makes the licence key stores in keys/ when any is missing: the server's key pair
# (OUNPPMServer.jks), its certificate alone (serverpub.jks), the client's key pair
# (OUNPPMClient.jks) and the client's certificate for the server to trust (clientpub.jks).
# These keys are made for this machine only and are never committed.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p keys
cd keys
[ -f OUNPPMServer.jks ] && [ -f serverpub.jks ] && [ -f OUNPPMClient.jks ] && [ -f clientpub.jks ] && exit 0
rm -f OUNPPMServer.jks serverpub.jks OUNPPMClient.jks clientpub.jks

keytool -genkeypair -storetype JKS -keystore OUNPPMServer.jks -alias OUNPPMServerKeys -keyalg RSA -keysize 2048 \
   -validity 3650 -dname CN=OUNPPMServer -storepass SERVER_STORE_PASSWORD -keypass SERVER_KEY_PASSWORD
keytool -exportcert -keystore OUNPPMServer.jks -alias OUNPPMServerKeys -storepass SERVER_STORE_PASSWORD -file server.cer
keytool -importcert -noprompt -storetype JKS -keystore serverpub.jks -alias OUNPPMServerKeys -file server.cer \
   -storepass SERVER_STORE_PASSWORD

keytool -genkeypair -storetype JKS -keystore OUNPPMClient.jks -alias OUNPPMClientKeys -keyalg RSA -keysize 2048 \
   -validity 3650 -dname CN=OUNPPMClient -storepass CLIENT_STORE_PASSWORD -keypass CLIENT_KEY_PASSWORD
keytool -exportcert -keystore OUNPPMClient.jks -alias OUNPPMClientKeys -storepass CLIENT_STORE_PASSWORD -file client.cer
keytool -importcert -noprompt -storetype JKS -keystore clientpub.jks -alias OUNPPMClientKeys -file client.cer \
   -storepass CLIENT_STORE_PASSWORD
rm -f server.cer client.cer
