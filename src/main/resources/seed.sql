-- First login: administrator "admin", password "admin", in a group with every right.

INSERT INTO admins_group (name, view_entries, edit_pin, enroll_fp, edit_system, view_debug,
                          view_staff, make_changes, make_exports, manage_admins, manage_access, view_hours)
VALUES ('Administrators', true, true, true, true, true, true, true, true, true, true, true);

INSERT INTO administrators (name, nikname, password, email, group_id)
SELECT 'Administrator', 'admin', crypt('admin', gen_salt('bf')), '', id
  FROM admins_group WHERE name = 'Administrators';

-- the company name is edited with an UPDATE, so the row must exist
INSERT INTO company (name) VALUES ('Soltera');
