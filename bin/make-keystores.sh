#!/bin/sh
# Makes the key store of the database server (serverfiles/Server_Keystore, with the password that
# legacy.bd.server.RMIServer sets) and the trust store of its clients (netfiles/certs, password
# changeit) for this machine. Run from the project root; existing stores are kept.
set -e
cd "$(dirname "$0")/.."
if [ ! -f serverfiles/Server_Keystore ]; then
	keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
		-dname "CN=localhost" -ext "SAN=dns:localhost,ip:127.0.0.1" \
		-keystore serverfiles/Server_Keystore -storepass KEYSTORE_PASSWORD -keypass KEYSTORE_PASSWORD
fi
if [ ! -f netfiles/certs ]; then
	keytool -exportcert -alias server -keystore serverfiles/Server_Keystore \
		-storepass KEYSTORE_PASSWORD -file serverfiles/server.cer
	keytool -importcert -noprompt -alias server -file serverfiles/server.cer \
		-keystore netfiles/certs -storepass changeit
	rm serverfiles/server.cer
fi
