/*
 * STAND-IN for the ID card reader module on the board's serial line, which is a device and can't
 * be had here. It plays the module on a pseudo-terminal whose other end it links at the path it is
 * given, and answers the commands that SerialPort sends: the AA AA AA 96 69 frames (find, select,
 * read card, module number, physical number), the STX frames (card code, read mode) and the ASCII
 * STX frame (IC or ID card number). It answers at the line's pace, and an AA frame whose
 * checksum is wrong with a checksum error.
 *
 *   idcard_reader LINK CARDFILE
 *
 * What it answers comes from CARDFILE, read at each command: key=value lines (UTF-8) name, sex
 * (code), nation (code), birthday, address, idcardno, grantdept, begin, end (validity dates),
 * photo (hex, the 1024-byte WLT photo, blank where left out), fp1 and fp2 (hex, 512 bytes each),
 * phyid (hex, the card's 8-byte physical number), iccard (hex, 4 bytes: the card is an IC card,
 * not an ID card), module (the module's number, N.N-N-N-N) and mode (hex, 2 bytes, the read mode).
 * Where CARDFILE is missing, no card is on the reader. It stops on SIGTERM and removes LINK.
 */
#define _GNU_SOURCE
#include <fcntl.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

#define LINES 32

static const char *link_path;
static char card[LINES][2400];
static int card_lines;

static void stop(int sig)
{
	unlink(link_path);
	_exit(0);
}

/* Reads the card file; 0 when no card is on the reader. */
static int load_card(const char *path)
{
	FILE *f = fopen(path, "r");
	card_lines = 0;
	if (f == NULL)
		return 0;
	while (card_lines < LINES && fgets(card[card_lines], sizeof(card[0]), f) != NULL) {
		card[card_lines][strcspn(card[card_lines], "\r\n")] = 0;
		card_lines++;
	}
	fclose(f);
	return 1;
}

static const char *field(const char *key)
{
	size_t n = strlen(key);
	int i;
	for (i = 0; i < card_lines; i++)
		if (strncmp(card[i], key, n) == 0 && card[i][n] == '=')
			return card[i] + n + 1;
	return NULL;
}

/* Hex field into out; returns the bytes read. */
static int hex_field(const char *key, unsigned char *out, int max)
{
	const char *s = field(key);
	unsigned int b;
	int n = 0;
	while (s && n < max && sscanf(s, "%2x", &b) == 1) {
		out[n++] = b;
		s += 2;
	}
	return n;
}

/* A text field as UTF-16LE at out, at most max characters. */
static void put_text(unsigned char *out, const char *key, int max)
{
	const unsigned char *s = (const unsigned char *)field(key);
	int n = 0;
	unsigned int c;
	while (s && *s && n < max) {
		if (*s < 0x80)
			c = *s++;
		else if ((*s & 0xE0) == 0xC0 && s[1])
			c = ((s[0] & 0x1F) << 6) | (s[1] & 0x3F), s += 2;
		else if ((*s & 0xF0) == 0xE0 && s[1] && s[2])
			c = ((s[0] & 0x0F) << 12) | ((s[1] & 0x3F) << 6) | (s[2] & 0x3F), s += 3;
		else
			break;
		out[2 * n] = c & 0xFF;
		out[2 * n + 1] = c >> 8;
		n++;
	}
}

static void put_le(unsigned char *out, unsigned int v, int bytes)
{
	int i;
	for (i = 0; i < bytes; i++)
		out[i] = v >> (8 * i);
}

static int master;

/* Writes as the module's line delivers: 115200 baud, 16 bytes each 1.4 ms. */
static void send(const unsigned char *out, int n)
{
	int i;
	for (i = 0; i < n; i += 16) {
		if (i > 0)
			usleep(1400);
		write(master, out + i, n - i < 16 ? n - i : 16);
	}
}

/* AA AA AA 96 69, length, 00 00 sw, data, XOR of all after the header. */
static void sam_answer(unsigned char sw, const unsigned char *data, int dlen)
{
	static unsigned char out[4096];
	int len = 3 + dlen + 1, i;
	unsigned char x = 0;
	memcpy(out, "\xAA\xAA\xAA\x96\x69", 5);
	out[5] = len >> 8;
	out[6] = len & 0xFF;
	out[7] = 0;
	out[8] = 0;
	out[9] = sw;
	memcpy(out + 10, data, dlen);
	for (i = 5; i < 7 + len - 1; i++)
		x ^= out[i];
	out[7 + len - 1] = x;
	send(out, 7 + len);
}

/* STX, two-byte length, payload, XOR of the payload, ETX. */
static void stx_answer(const unsigned char *payload, int len)
{
	unsigned char out[64], x = 0;
	int i;
	out[0] = 2;
	out[1] = len >> 8;
	out[2] = len & 0xFF;
	for (i = 0; i < len; i++)
		x ^= out[3 + i] = payload[i];
	out[3 + len] = x;
	out[4 + len] = 3;
	send(out, len + 5);
}

/* The ASCII frame: each byte as two characters '0' + nibble. */
static void ascii_answer(const unsigned char *payload, int len)
{
	unsigned char out[64], x = 0;
	int i, n = 0;
	out[n++] = 2;
	out[n++] = '0';
	out[n++] = '0';
	out[n++] = '0' + (len >> 4);
	out[n++] = '0' + (len & 0xF);
	for (i = 0; i < len; i++) {
		x ^= payload[i];
		out[n++] = '0' + (payload[i] >> 4);
		out[n++] = '0' + (payload[i] & 0xF);
	}
	out[n++] = '0' + (x >> 4);
	out[n++] = '0' + (x & 0xF);
	out[n++] = 3;
	send(out, n);
}

static void read_card(int id_card)
{
	static unsigned char data[6 + 256 + 1024 + 1024];
	unsigned char *text = data + 6;
	int i, fps = 0;
	if (!id_card) {
		sam_answer(0x41, NULL, 0);
		return;
	}
	memset(data, 0, sizeof(data));
	for (i = 0; i < 128; i++)
		text[2 * i] = ' ';
	put_text(text, "name", 15);
	put_text(text + 30, "sex", 1);
	put_text(text + 32, "nation", 2);
	put_text(text + 36, "birthday", 8);
	put_text(text + 52, "address", 35);
	put_text(text + 122, "idcardno", 18);
	put_text(text + 158, "grantdept", 15);
	put_text(text + 188, "begin", 8);
	put_text(text + 204, "end", 8);
	hex_field("photo", text + 256, 1024);
	if (hex_field("fp1", text + 256 + 1024, 512) > 0)
		fps++;
	if (hex_field("fp2", text + 256 + 1024 + 512 * fps, 512) > 0)
		fps++;
	data[0] = 0x01;   /* text length 0x100, photo 0x400, fingerprints, big-endian */
	data[2] = 0x04;
	data[4] = (512 * fps) >> 8;
	sam_answer(0x90, data, 6 + 256 + 1024 + 512 * fps);
}

static void sam_command(unsigned char c1, unsigned char c2, int id_card)
{
	unsigned char data[16];
	unsigned int v[5];
	memset(data, 0, sizeof(data));
	if (c1 == 0x20 && c2 == 0x01)
		id_card ? sam_answer(0x9F, data, 4) : sam_answer(0x80, NULL, 0);
	else if (c1 == 0x20 && c2 == 0x02)
		id_card ? sam_answer(0x90, data, 8) : sam_answer(0x81, NULL, 0);
	else if (c1 == 0x30 && c2 == 0x10)
		read_card(id_card);
	else if (c1 == 0x12 && c2 == 0xFF) {
		const char *m = field("module");
		if (m == NULL || sscanf(m, "%u.%u-%u-%u-%u", &v[0], &v[1], &v[2], &v[3], &v[4]) != 5) {
			sam_answer(0x80, NULL, 0);
			return;
		}
		put_le(data, v[0], 2);
		put_le(data + 2, v[1], 2);
		put_le(data + 4, v[2], 4);
		put_le(data + 8, v[3], 4);
		put_le(data + 12, v[4], 4);
		sam_answer(0x90, data, 16);
	} else if (c1 == 0x90 && c2 == 0x01)
		id_card && hex_field("phyid", data, 8) == 8 ? sam_answer(0x90, data, 8) : sam_answer(0x80, NULL, 0);
	else
		sam_answer(0x21, NULL, 0);
}

/* Answers the frame at the start of buf; returns the bytes it took, 0 while it is incomplete. */
static int handle(const unsigned char *buf, int n, const char *card_path)
{
	int card_on, id_card, len, i;
	unsigned char p[16], x;
	if (buf[0] != 0xAA && buf[0] != 0x02)
		return 1;
	if (n < 7)
		return 0;
	card_on = load_card(card_path);
	id_card = card_on && field("iccard") == NULL;
	if (buf[0] == 0xAA) {
		if (memcmp(buf, "\xAA\xAA\xAA\x96\x69", 5) != 0)
			return 1;
		len = (buf[5] << 8) | buf[6];
		if (n < 7 + len)
			return 0;
		for (x = 0, i = 5; i < 7 + len - 1; i++)
			x ^= buf[i];
		if (x != buf[7 + len - 1])
			sam_answer(0x10, NULL, 0);   /* checksum error */
		else
			sam_command(buf[7], len > 1 ? buf[8] : 0, id_card);
		return 7 + len;
	}
	if (buf[1] == '0') {   /* ASCII frame: STX, address, length, payload, check, ETX */
		len = ((buf[3] - '0') << 4) | (buf[4] - '0');
		if (n < 2 * len + 8)
			return 0;
		memset(p, 0, sizeof(p));
		if (!card_on)
			p[1] = 0x01;
		else if (!id_card && hex_field("iccard", p + 3, 4) == 4)
			p[2] = 0x0A;
		else
			p[2] = 0x0B;
		ascii_answer(p, p[2] == 0x0A ? 7 : 3);
		return 2 * len + 8;
	}
	len = (buf[1] << 8) | buf[2];
	if (n < len + 5)
		return 0;
	memset(p, 0, sizeof(p));
	if (buf[3] == 0x32 && buf[4] == 0x29) {
		if (id_card && hex_field("phyid", p + 2, 8) == 8) {
			p[10] = 0x90;
			stx_answer(p, 12);
		} else {
			p[1] = 0x01;
			stx_answer(p, 2);
		}
	} else if (buf[3] == 0x31 && buf[4] == 0x21) {
		i = hex_field("mode", p + 2, 2);
		if (i != 2)
			p[1] = 0x01;
		stx_answer(p, i == 2 ? 4 : 2);
	} else {
		p[1] = 0x02;
		stx_answer(p, 2);
	}
	return len + 5;
}

int main(int argc, char **argv)
{
	unsigned char buf[8192];
	struct termios tio;
	int n = 0, r, slave;

	if (argc != 3) {
		fprintf(stderr, "usage: %s LINK CARDFILE\n", argv[0]);
		return 2;
	}
	link_path = argv[1];
	master = posix_openpt(O_RDWR | O_NOCTTY);
	if (master < 0 || grantpt(master) != 0 || unlockpt(master) != 0) {
		perror("pty");
		return 1;
	}
	/* held open so that the line stays up between the library's opens; raw, so nothing echoes */
	slave = open(ptsname(master), O_RDWR | O_NOCTTY);
	if (slave < 0 || tcgetattr(slave, &tio) != 0) {
		perror("pty");
		return 1;
	}
	cfmakeraw(&tio);
	tcsetattr(slave, TCSANOW, &tio);
	unlink(link_path);
	if (symlink(ptsname(master), link_path) != 0) {
		perror(link_path);
		return 1;
	}
	signal(SIGTERM, stop);
	signal(SIGINT, stop);
	printf("ready %s\n", link_path);
	fflush(stdout);
	while ((r = read(master, buf + n, sizeof(buf) - n)) > 0) {
		n += r;
		while (n > 0 && (r = handle(buf, n, argv[2])) > 0) {
			memmove(buf, buf + r, n - r);
			n -= r;
		}
		if (n == sizeof(buf))
			n = 0;
	}
	unlink(link_path);
	return 0;
}
