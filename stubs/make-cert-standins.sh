#!/usr/bin/env bash
# REMPLAÇANT (stand-in) des certificats de l'utilisateur, pour les essais sous Linux :
#  - token USB PKCS#11 (niveau HIGH) -> jeton SoftHSM2 "BJ eToken", PIN 123456, dans <dossier>/tokens ;
#  - magasin Windows "Windows-MY" (niveau SUBSTANTIAL) -> <dossier>/windows-my.p12, lu par le
#    fournisseur de stubs/windows-my (mot de passe changeit).
# Chaque certificat porte l'OID de politique que classent les listes assurance-level.* de
# application.properties ; l'étiquette du token et le nom convivial du PKCS12 valent le CN.
# Usage : stubs/make-cert-standins.sh [dossier]   (défaut : target/standins)
#         puis : . <dossier>/standins.env   (SOFTHSM2_CONF, PKCS11_LIBRARY, BJ_STANDIN_JVM_ARGS)
# Outils : softhsm2 (softhsm2-util), opensc (pkcs11-tool), openssl.
set -euo pipefail
STUBS=$(cd "$(dirname "$0")" && pwd)
mkdir -p "${1:-target/standins}"
DIR=$(cd "${1:-target/standins}" && pwd)
LIB=${PKCS11_LIBRARY:-/usr/lib/softhsm/libsofthsm2.so}
PIN=123456
cd "$DIR"
rm -rf tokens windows-my.p12 && mkdir tokens
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$DIR" > softhsm2.conf
export SOFTHSM2_CONF=$DIR/softhsm2.conf
softhsm2-util --init-token --free --label "BJ eToken" --pin $PIN --so-pin 12345678 >/dev/null

# AC de test, puis un certificat par niveau (fichier, CN, OID de politique)
openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.pem -days 3650 \
    -subj "/CN=AC Test BJ eToken/O=Stand-in" \
    -addext basicConstraints=critical,CA:true -addext keyUsage=critical,keyCertSign,cRLSign 2>/dev/null
issue() {
    openssl req -newkey rsa:2048 -nodes -keyout "$1.key" -out "$1.csr" -subj "/CN=$2/O=Stand-in" 2>/dev/null
    printf 'keyUsage=critical,digitalSignature,nonRepudiation\ncertificatePolicies=%s\n' "$3" > "$1.ext"
    openssl x509 -req -in "$1.csr" -CA ca.pem -CAkey ca.key -CAcreateserial -days 3650 \
        -extfile "$1.ext" -out "$1.pem" 2>/dev/null
}
issue high "Agent Test HIGH" 2.999.1.3
issue substantial "Agent Test SUBSTANTIAL" 2.999.1.2

# Token : clé privée et certificat sous le même CKA_ID, plus l'AC pour la chaîne
softhsm2-util --import high.key --token "BJ eToken" --label "Agent Test HIGH" --id 01 --pin $PIN >/dev/null
openssl x509 -in high.pem -outform der -out high.der
openssl x509 -in ca.pem -outform der -out ca.der
p11() { pkcs11-tool --module "$LIB" --token-label "BJ eToken" --login --pin $PIN "$@" >/dev/null; }
p11 --write-object high.der --type cert --label "Agent Test HIGH" --id 01
p11 --write-object ca.der --type cert --label "AC Test BJ eToken" --id 02

# Magasin Windows-MY : clé, certificat et AC
openssl pkcs12 -export -inkey substantial.key -in substantial.pem -certfile ca.pem \
    -name "Agent Test SUBSTANTIAL" -passout pass:changeit -out windows-my.p12
rm -f ./*.key ./*.csr ./*.ext ./*.srl ./*.der

cat > standins.env <<ENV
export SOFTHSM2_CONF=$DIR/softhsm2.conf
export PKCS11_LIBRARY=$LIB
export BJ_STANDIN_JVM_ARGS="-Djava.security.properties=$STUBS/windows-my/windows-my.security -Dbj.windowsmy.file=$DIR/windows-my.p12"
ENV
echo "Remplaçants créés dans $DIR ; charger : . $DIR/standins.env"
