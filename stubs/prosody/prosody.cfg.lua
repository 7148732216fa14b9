-- Prosody local de XYZ: sustituye a un servidor XMPP real. Dominio "localhost", c2s en el puerto
-- 5222 con STARTTLS opcional (certificado de stubs/run firmado por la CA de los sustitutos) y
-- autenticación en claro permitida. Lo arranca stubs/start.sh con XYZ_STUBS_RUN y XYZ_STUBS_IP;
-- crea los usuarios a, b y c (contraseña "xyz") y admite el registro desde el cliente.
run_as_root = true -- en esta máquina todo corre como root
data_path = ENV_XYZ_STUBS_RUN .. "/prosody"
log = { info = "*console" }
interfaces = { ENV_XYZ_STUBS_IP }
c2s_ports = { 5222 }
modules_enabled = { "roster", "saslauth", "tls", "disco", "ping", "register", "offline", "posix" }
modules_disabled = { "s2s" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = true
authentication = "internal_hashed"
certificates = ENV_XYZ_STUBS_RUN .. "/prosody"
ssl = { certificate = ENV_XYZ_STUBS_RUN .. "/server.pem", key = ENV_XYZ_STUBS_RUN .. "/server.key" }

VirtualHost "localhost"
