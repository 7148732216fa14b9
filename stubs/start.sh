#!/usr/bin/env bash
# Arranca en segundo plano los sustitutos de los servidores de XYZ y espera a que escuchen:
#   servers/server.js  HTTPS :443 (ntfy, Nostr, Supabase, Matrix, Mastodon, Bluesky, Discord,
#                      Telegram, GitHub) y la red Session en HTTP :8787
#   GreenMail          SMTP :3025, IMAP :3143 (cualquier usuario y contraseña)
#   Prosody            XMPP :5222, dominio localhost
# Todo lo generado (CA, certificados, truststore, hosts, registros, pids) va a stubs/run/.
# Uso: stubs/start.sh [stop]. Se puede repetir: lo que ya corre no se vuelve a arrancar.
set -euo pipefail
S=$(cd "$(dirname "$0")" && pwd)
R=$S/run
IP=${XYZ_STUBS_IP:-127.0.0.1}
GM=2.1.13
HOSTS="ntfy.sh relay.damus.io nos.lol relay.primal.net xyz.supabase.co matrix.org mastodon.social bsky.social discord.com api.telegram.org api.github.com"
export XYZ_STUBS_RUN=$R XYZ_STUBS_IP=$IP
mkdir -p "$R/prosody"

alive() { [ -f "$R/$1.pid" ] && kill -0 "$(cat "$R/$1.pid")" 2>/dev/null; }

if [ "${1:-}" = stop ]; then
  for n in server greenmail prosody; do
    if alive $n; then
      pid=$(cat "$R/$n.pid"); kill "$pid"
      for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
    fi
    rm -f "$R/$n.pid"
  done
  exit 0
fi

# CA propia y certificado del servidor para todos los nombres; la truststore de la JVM lleva la CA.
if [ ! -f "$R/truststore.jks" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=XYZ sustitutos CA" \
    -keyout "$R/ca.key" -out "$R/ca.pem" \
    -addext basicConstraints=critical,CA:TRUE -addext keyUsage=critical,keyCertSign,cRLSign 2>/dev/null
  openssl req -newkey rsa:2048 -nodes -subj "/CN=xyz-sustitutos" \
    -keyout "$R/server.key" -out "$R/server.csr" 2>/dev/null
  san=$(printf 'DNS:%s,' $HOSTS localhost)'DNS:*.supabase.co'
  openssl x509 -req -in "$R/server.csr" -CA "$R/ca.pem" -CAkey "$R/ca.key" -CAcreateserial -days 825 \
    -out "$R/server.pem" 2>/dev/null \
    -extfile <(printf 'subjectAltName=%s\nextendedKeyUsage=serverAuth\nbasicConstraints=CA:FALSE\n' "$san")
  keytool -importcert -noprompt -alias xyz-sustitutos -file "$R/ca.pem" \
    -keystore "$R/truststore.jks" -storepass changeit >/dev/null 2>&1
fi
# Formato de jdk.net.hosts.file.
echo "$IP $HOSTS localhost" > "$R/hosts"

if ! alive server; then
  [ -d "$S/servers/node_modules" ] || npm install --prefix "$S/servers" --no-audit --no-fund >/dev/null
  nohup node "$S/servers/server.js" > "$R/server.log" 2>&1 &
  echo $! > "$R/server.pid"
fi

if ! alive greenmail; then
  [ -f "$R/greenmail-standalone-$GM.jar" ] || (cd "$R" && mvn -q -B dependency:copy \
    -Dartifact=com.icegreen:greenmail-standalone:$GM -DoutputDirectory="$R" >/dev/null)
  nohup java -Dgreenmail.setup.test.smtp -Dgreenmail.setup.test.imap -Dgreenmail.auth.disabled \
    -jar "$R/greenmail-standalone-$GM.jar" > "$R/greenmail.log" 2>&1 &
  echo $! > "$R/greenmail.pid"
fi

if ! alive prosody; then
  command -v prosody >/dev/null || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq prosody >/dev/null; }
  for u in a b c; do prosodyctl --config "$S/prosody/prosody.cfg.lua" register $u localhost xyz >/dev/null; done
  nohup prosody --config "$S/prosody/prosody.cfg.lua" -F > "$R/prosody.log" 2>&1 &
  echo $! > "$R/prosody.pid"
fi

for port in 443 8787 3025 3143 5222; do
  for _ in $(seq 120); do (exec 3<>"/dev/tcp/$IP/$port") 2>/dev/null && continue 2; sleep 0.5; done
  echo "nada escucha en $IP:$port; mira $R/*.log" >&2
  exit 1
done
echo "Sustitutos en marcha. Para la app: -Djdk.net.hosts.file=$R/hosts -Djavax.net.ssl.trustStore=$R/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit y XYZ_SESSION_NODE=http://$IP:8787"
